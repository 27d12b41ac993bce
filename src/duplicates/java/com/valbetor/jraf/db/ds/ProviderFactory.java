/*
 * Chooses DataSource Provider instances by class name and caches them. The default class name is
 * fixed when the singleton is built and can later be replaced through setDefaultProviderClazz.
 * Providers are created by reflection and kept in a static map, so later requests for the same
 * name reuse the first instance.
 */
package com.valbetor.jraf.db.ds;

import com.valbetor.jraf.conf.BimisConf;

import java.util.HashMap;
import java.util.Map;

/**
 * Provider 的工厂
 * <p>
 * 该工厂默认的Provider来自系统属性sunline.DataSourceProvider，若未设定则使用系统配置中的DataSourceProviderType设定<br>
 * 若以上两项均末能获取到合法值，则使用缺省值com.valbetor.jraf.db.ds.JndiDataSource作为默认的Provider
 * </p>
 * @see com.valbetor.jraf.conf.BimisConf
 * @see com.valbetor.jraf.db.ds.Provider
 * 
 */
public class ProviderFactory {
	private static ProviderFactory instance = null;
	private String DefaultProviderClazz = null;
	private static Map providers = new HashMap();

	/**
	 * The valbetor.DataSourceProvider system property comes first, then BimisConf, then
	 * JndiDataSource as the last resort.
	 */
	private ProviderFactory() {
		DefaultProviderClazz = System.getProperty("valbetor.DataSourceProvider");
		if (DefaultProviderClazz == null) {
			DefaultProviderClazz = BimisConf.getDataSourceProviderType();
		}
		if (DefaultProviderClazz == null) {
			DefaultProviderClazz = "com.valbetor.jraf.db.ds.JndiDataSource";
		}
	}

	public static ProviderFactory getInstance() {
		if (instance != null){
			return instance;
		}
		instance = new ProviderFactory();

		return instance;
	}

	public Provider getProvider() {
		return getProvider(getDefaultProviderClazz());
	}

	public Provider getProvider(String providerClazzName) {
		Provider provider = (Provider) providers.get(providerClazzName);
		// A failed load or cast prints the trace, returns null and caches nothing, so the next
		// call with that name tries again.
		if (provider == null) {
			try {
				provider = (Provider) Class.forName(providerClazzName)
						.newInstance();
				providers.put(providerClazzName, provider);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return provider;
	}

	public String getDefaultProviderClazz() {
		return DefaultProviderClazz;
	}

	public void setDefaultProviderClazz(String defaultProviderClazz) {
		DefaultProviderClazz = defaultProviderClazz;
	}
}
