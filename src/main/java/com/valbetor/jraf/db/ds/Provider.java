package com.valbetor.jraf.db.ds;

import com.valbetor.jraf.util.Log;

import javax.sql.DataSource;

/**
 * DataSource提供者
 * <p>
 * 		提供者用于获取JDBC的DataSource
 * </p>
 * 
 */
public abstract class Provider {
	private Log log = new Log(Provider.class);

	/**
	 * 获取数据源。传入的名称有可能是数据源名称，也有可能是指向数据源名称的key，具体的含义要看提供者的实现。
	 * 
	 * @param dbSource
	 * 
	 * @return
	 */
	public abstract DataSource getDataSource(String dbSource);

	/**
	 * 获取默认的数据源。使用默认的名称调用getDataSource(String dbSource)方法。
	 * @return
	 */
	public DataSource getDataSource() {
		// convertName maps null to valbetor.database, and subclasses call it again; that is
		// harmless because the mapping leaves that name unchanged.
		return getDataSource(convertName(null));
	}

	protected final Log getLog() {
		return log;
	}

	/**
	 * 转换数据源名称
	 * <p>
	 * 提供者可通过重定义此方法来修改默认的数据源名称或者改变某些情况下使用的数据源
	 * </p>
	 * 
	 * @param dbSource
	 *            原始的名称
	 * @return 转换结果
	 */
	public String convertName(String dbSource) {

		String datasource = dbSource;

		// Null or empty gives valbetor.database, and "datacenter" in any case gives
		// valbetor.datacenter. Anything else passes unchanged.
		if (null == dbSource || "".equals(dbSource))
			datasource = "valbetor.database";
		else if ("datacenter".equalsIgnoreCase(dbSource))
			datasource = "valbetor.datacenter";

		return datasource;
	}

}
