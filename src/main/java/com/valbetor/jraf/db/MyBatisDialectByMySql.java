/*
 * Pages a MySQL query by adding a limit clause to the trimmed SQL, so skip 20 and max 10 give
 * "limit 20,10".
 */
package com.valbetor.jraf.db;

/**
 * MYSQL数据库分页语句组装类实现类<br>
 */
public class MyBatisDialectByMySql extends MyBatisDialect{

	@Override
	public String getPageSql(String sql, int skipResults, int maxResults) {
		sql = sql.trim();
        StringBuilder pageSql = new StringBuilder(100);
        // 此处数据库不同请依据具体版本进行创建
        pageSql.append(sql);
        pageSql.append(" limit " + skipResults + "," + maxResults);
        return pageSql.toString();
	}
}
