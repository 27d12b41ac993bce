/*
 * Hooks MyBatis executor queries and acts only when the row bounds are a RowBoundsExt. It first
 * runs a count(*) wrapper over the statement's SQL on the executor's own connection and stores the
 * total on the bounds. Then, if the configured database type has a dialect, it reruns the query
 * with dialect-built paging SQL and default row bounds; otherwise the original call proceeds and
 * MyBatis skips rows in memory.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.framework.FrameWorkConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 基于mybatis的分页插件，在mybatis-config.xml的plugins中注册<br>
 * 查询带有RowBoundsExt时：先统计总记录数(RowBoundsExt.setCount)，再用dbType(suncrs_config.properties)
 * 对应的MyBatisDialect生成分页SQL，由数据库分页；没有对应方言时仍由mybatis在内存中分页。
 */
@Intercepts({ @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
		RowBounds.class, ResultHandler.class }) })
public class MyBatisPageInterceptor implements Interceptor {

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		Object[] args = invocation.getArgs();
		if (!(args[2] instanceof RowBoundsExt)) {
			return invocation.proceed();
		}
		MappedStatement ms = (MappedStatement) args[0];
		Object parameter = args[1];
		RowBoundsExt rb = (RowBoundsExt) args[2];
		Executor executor = (Executor) invocation.getTarget();
		BoundSql boundSql = ms.getBoundSql(parameter);

		// The count uses the transaction's connection, which belongs to the executor, so it is not
		// closed here.
		rb.setCount(count(executor.getTransaction().getConnection(), ms, parameter, boundSql));

		MyBatisDialect dialect = getDialect();
		if (dialect == null) {
			return invocation.proceed();
		}
		String pageSql = dialect.getPageSql(boundSql.getSql(), rb.getOffset(), rb.getLimit());
		BoundSql pageBoundSql = new BoundSql(ms.getConfiguration(), pageSql, boundSql.getParameterMappings(), parameter);
		// Values bound by foreach or bind are kept in the additional parameters, so they must be
		// copied or the new BoundSql could not resolve them.
		for (Map.Entry<String, Object> e : boundSql.getAdditionalParameters().entrySet()) {
			pageBoundSql.setAdditionalParameter(e.getKey(), e.getValue());
		}
		// 分页已在SQL中完成，不再跳过记录
		CacheKey cacheKey = executor.createCacheKey(ms, parameter, RowBounds.DEFAULT, pageBoundSql);
		return executor.query(ms, parameter, RowBounds.DEFAULT, (ResultHandler) args[3], cacheKey, pageBoundSql);
	}

	/**
	 * 统计原SQL的总记录数(去掉最外层的order by，SQL Server的子查询中不允许order by)
	 */
	private int count(Connection conn, MappedStatement ms, Object parameter, BoundSql boundSql) throws SQLException {
		String sql = boundSql.getSql();
		int orderIndex = sql.toLowerCase().lastIndexOf("order by");
		// Only an order by after the last closing parenthesis is cut: "select a from t order by a"
		// loses its tail, while one inside a subquery stays. With no order by the index is -1 and
		// nothing changes.
		if (orderIndex > sql.lastIndexOf(')')) {
			sql = sql.substring(0, orderIndex);
		}
		PreparedStatement ps = conn.prepareStatement("select count(*) from (" + sql + ") count_");
		try {
			new DefaultParameterHandler(ms, parameter, boundSql).setParameters(ps);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			ps.close();
		}
	}

	/**
	 * 按数据库类型取分页方言
	 */
	private MyBatisDialect getDialect() {
		// Enum valueOf throws IllegalArgumentException when the uppercased database type names no
		// constant.
		switch (MyBatisDialect.Type.valueOf(FrameWorkConfiguration.getDBType().toUpperCase())) {
		case MSSQL:
			return new MyBatisDialectByMSSQL();
		case MYSQL:
			return new MyBatisDialectByMySql();
		case DB2:
			return new MyBatisDialectByDB2();
		default:
			return null;
		}
	}
}
