/*
 * Provides c3p0 pooled DataSources keyed by named configuration. The constructor points the
 * com.mchange.v2.c3p0.cfg.xml system property at c3p0-config.xml in the home directory, unless the
 * property is already set. getDataSource resolves the name through convertName, builds a
 * ComboPooledDataSource for that named config, and caches it only after a test connection opens.
 */
package com.valbetor.jraf.db.ds;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.valbetor.jraf.util.FileUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * C3p0的DataSource提供者<br>
 * <p>
 * C3p0的配置文件默认为主目录(FileUtil.getHomePath())下名称为c3p0-config.xml的文件。也可以通过系统属性com.mchange.v2.c3p0.cfg.xml指定。详细的配置信息请查阅C3p0文档。<br> 
 * <b>配置文件示例</b><br>
 * <code>
 * <?xml version="1.0" encoding="UTF-8"?><br>
 * <c3p0-config><br>
 * 	<default-config><br>
 * 		<property name="automaticTestTable">c3p0TestTable</property><br>
 * 		<property name="checkoutTimeout">30000</property><br>
 * 		<property name="idleConnectionTestPeriod">30</property><br>
 * 		<property name="initialPoolSize">10</property><br>
 * 		<property name="maxIdleTime">30</property><br>
 * 		<property name="maxPoolSize">100</property><br>
 * 		<property name="minPoolSize">10</property><br>
 * 		<property name="maxStatements">200</property><br>
 * 	</default-config><br>
 * 	<named-config name="valbetor.database"><br>
 * 		<property name="driverClass">oracle.jdbc.driver.OracleDriver</property><br>
 * 		<property name="jdbcUrl">jdbc:oracle:thin:@localhost:1521:bimis</property><br>
 * 		<property name="password">YOUR_PASSWORD</property><br>
 * 		<property name="user">dbuser</property><br>
 * 	</named-config><br>
 * </c3p0-config><br>
 * </code>
 * </p>
 * 
 */
public class C3p0DataSource extends Provider {

	/**
	 * Maps each config name to its DataSource. Names whose probe failed are not stored and are
	 * tried again on the next call.
	 */
	private Map dataSources = new HashMap();

	public C3p0DataSource() {
		// A value already set by the JVM options or a caller is kept. The home path is
		// concatenated without a separator, so it must end with one.
		String configfile = System.getProperty("com.mchange.v2.c3p0.cfg.xml");
		if (configfile == null) {
			System.setProperty("com.mchange.v2.c3p0.cfg.xml", FileUtil
					.getHomePath()
					+ "c3p0-config.xml");
		}
	}

	public DataSource getDataSource(String configName) {
		String validConfigName = convertName(configName);
		DataSource cds = null;
		cds = (DataSource) dataSources.get(validConfigName);
		if (cds == null) {
			cds = new ComboPooledDataSource(validConfigName);
			try {
				// The connection only proves that the pool can reach the database and is closed at
				// once. On any failure the error is logged, nothing is cached and null is
				// returned.
				Connection conn = cds.getConnection();
				if (conn != null) {
					dataSources.put(validConfigName, cds);
					conn.close();
					conn = null;
				} else {
					cds = null;
				}
			} catch (Exception e) {
				getLog().logError(e);
				cds = null;
			}
		}
		return cds;
	}
}
