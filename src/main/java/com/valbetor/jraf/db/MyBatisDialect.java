package com.valbetor.jraf.db;

/**
 * 基于mybatis的分页插件，根据不同的数据库生成不同的sql语句<br>
 */
public abstract class MyBatisDialect {

	/**
	 * 数据库类型
	 */
	public enum Type {
		/**
		 * mysql数据库
		 */
		MYSQL,
		/**
		 * oracle数据库
		 */
		ORACLE,
		/**
		 * db2数据库
		 */
		DB2,
		/**
		 * mssql sqlserver
		 */
		MSSQL
	}

	/**
	 * <b>功能：生成分页调用JDBC的SQL<br>
	 * 
	 * @param sql 原始的sql
	 * @param skipResults 返回结果集的开始位置
	 * @param maxResults 返回最大结果数
	 * @return 分页的SQL
	 */
	public abstract String getPageSql(String sql, int skipResults,int maxResults);
}
