/*
 * Wraps a query for DB2 paging by filtering on rownumber() over(), and re-appends any FOR UPDATE
 * clause after the wrapper.
 */
package com.valbetor.jraf.db;

/**
 * DB2 分页方言
 * 
 */
public class MyBatisDialectByDB2 extends MyBatisDialect {

	@Override
	public String getPageSql(String sql, int skipResults, int maxResults) {
		sql = sql.trim();

		boolean isForUpdate = false;
        String forUpdateSql="";
        int forUpdateStart = sql.toLowerCase().indexOf("for update");
        // A match only counts past index 0, and the character just before it is dropped along with
        // the clause.
        if (forUpdateStart>0){
            forUpdateSql=sql.substring(forUpdateStart);
            sql=sql.substring(0,forUpdateStart-1);
            isForUpdate = true;
        }

        StringBuffer pagingSelect = new StringBuffer( sql.length() + 100 );

		pagingSelect.append("select * from ( ")
				.append("select row_.*, rownumber() over() rownum_ from ( ");
		
		pagingSelect.append(sql);

		// Row numbers start at 1, so skipResults 1 and maxResults 10 keep rownum_ 2 through 11.
		pagingSelect.append(" ) row_ ) row__ where rownum_ > " + skipResults
				+ " and rownum_ <= " + (skipResults + maxResults) );
        
        if(isForUpdate){
            pagingSelect.append(" ").append(forUpdateSql);
        }
        
		return pagingSelect.toString();
	}

	/**
	 * Prints the paged form of a sample query.
	 */
	public static void main(String[] args) {
		MyBatisDialectByDB2 dialet = new MyBatisDialectByDB2();
		String sql = "select * from pcmc_user";
		String pageSql = dialet.getPageSql(sql, 1, 10);
		System.out.println(pageSql);
	}

}
