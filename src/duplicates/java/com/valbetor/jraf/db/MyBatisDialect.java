/*
 * Abstract base for dialects that wrap SQL into paged queries.
 */
package com.valbetor.jraf.db;

public abstract class MyBatisDialect {

    public static enum Type {
		MYSQL,
		ORACLE,
		DB2
	}

    public abstract String getPageSql(String sql, int skipResults, int maxResults);

}
