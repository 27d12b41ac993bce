/*
 * Opens connections from the data source that the configured provider resolves by name. It also
 * closes a result set, statement and connection together, logging close errors instead of throwing
 * them.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.db.ds.Provider;
import com.valbetor.jraf.db.ds.ProviderFactory;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * 数据库连接的获取与释放
 * <p>
 * 连接取自默认的数据源提供者(db.ds.ProviderFactory)：提供者类由系统属性valbetor.DataSourceProvider
 * 或config.xml的/config/bimisconfig/DataSourceProvider/@type指定，未指定时使用JNDI。
 * 数据源名称为空时使用valbetor.database，"datacenter"对应valbetor.datacenter(见Provider.convertName)。
 * </p>
 */
public class DBConnection {
	private static Log log = new Log(DBConnection.class);

	/**
	 * 取默认数据源(valbetor.database)的连接
	 */
	public static Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	/**
	 * 取指定数据源的连接，用完后由调用者关闭
	 * 
	 * @param dbSource 数据源名称，可为空
	 */
	public static Connection getConnection(String dbSource) throws SQLException {
		ProviderFactory factory = ProviderFactory.getInstance();
		Provider provider = factory.getProvider();
		// Both lookup failures become SQLException so callers handle them like any other database
		// error; the message names the provider class or the converted source name.
		if (provider == null) {
			throw new SQLException("不能创建数据源提供者:" + factory.getDefaultProviderClazz());
		}
		DataSource ds = provider.getDataSource(dbSource);
		if (ds == null) {
			throw new SQLException("取不到数据源:" + provider.convertName(dbSource));
		}
		return ds.getConnection();
	}

	/**
	 * 依次关闭结果集、语句和连接，参数为null的跳过，关闭出错只记日志
	 */
	public static void releaseConnection(Connection conn, Statement stmt, ResultSet rs) {
		// Each close sits in its own try in the order result set, statement, connection, so one
		// failing close never skips the later ones.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.logError(e);
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				log.logError(e);
			}
		}
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				log.logError(e);
			}
		}
	}
}
