/*
 * Turns a query into a SQL Server page by wrapping it in a row_number() subquery and keeping only
 * rows whose rownum_ falls in the requested range. The last ORDER BY, found by lastOrderByIndex,
 * is cut from the inner query and moved into the over() clause.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sqlserver 数据库分页语句组装类实现类<br>
 */
public class MyBatisDialectByMSSQL extends MyBatisDialect {

	@Override
	public String getPageSql(String sql, int skipResults, int maxResults) {
		// MSSQl按照row_number() over(order by ) as rownum_进行分页
		// 有 order by 时取到排序字段之后将order by 前的sql内容截取，否则按当前时间排序

		if (skipResults < 0)
			skipResults = 0;

		if (maxResults < 0)
			maxResults = 0;


		String tempSql = sql.toLowerCase();
		int selectIndex = tempSql.toLowerCase().indexOf("select");
		int selectDistinctIndex = tempSql.toLowerCase().indexOf("select distinct");
		// The select list starts just after the keyword: "select distinct a from t" gives 0 + 15 =
		// 15, and a plain "select a from t" gives 0 + 6 = 6.
		int beginIndex = selectIndex + (selectDistinctIndex == selectIndex ? 15 : 6);
		int fromIndex = tempSql.toLowerCase().indexOf("from");
		int orderIndex = lastOrderByIndex(tempSql);
		
		String selectColumn = sql.substring(beginIndex, fromIndex);
		
		String orderStr = "";
		if (orderIndex > 0) {
			orderStr = sql.substring(orderIndex);
			// 去掉排序字段的表别名前缀
			orderStr = orderStr.replaceAll("\\w+\\.", "");
			sql = sql.substring(0, orderIndex);
		} else {
			orderStr = "order by current_timestamp";
		}
		//组装sql语句
		StringBuffer pagingSelect = new StringBuffer();
		pagingSelect.append("select * from ( select row_.*, row_number() over (" + orderStr.toLowerCase() + ") as rownum_ from ( ");
		pagingSelect.append(sql);
		// With skipResults 10 and maxResults 5, rows 11 to 15 are kept.
		pagingSelect.append(" ) row_ ) _row where rownum_ > " + skipResults
				+ " and rownum_ <= " + (skipResults+maxResults));
		
		

		Log.debugLog(MyBatisDialectByMSSQL.class.getName(), "MyBatisDialectByMSSQL:" + pagingSelect.toString() );

		return pagingSelect.toString();
	}

	private static int lastOrderByIndex(String sql) {
		Matcher matcher = Pattern.compile("\\border\\s+by\\b").matcher(sql);
		int index = -1;
		// Only the last match is kept, so an ORDER BY inside an earlier subquery is passed over.
		while (matcher.find())
			index = matcher.start();
		return index;
	}

}
