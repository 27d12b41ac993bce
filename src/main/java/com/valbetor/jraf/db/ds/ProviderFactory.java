/*
 * Chooses and caches data source providers. The default provider class name comes from a system
 * property, then BimisConf, then JndiDataSource. Each class is instantiated reflectively once and
 * then reused by name.
 */
package com.valbetor.jraf.db.ds;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ProviderFactory {

	private static ProviderFactory instance = null;

	private String DefaultProviderClazz = null;

	private Log log = new Log(ProviderFactory.class);

	/**
	 * Keyed by fully qualified class name; a class whose instantiation failed is never stored, so
	 * each later request retries it.
	 */
	private static Map providers = new HashMap();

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
		if (instance != null) {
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
		if (provider == null) {
			try {
				// Needs a public no-argument constructor; on failure only the message is logged
				// and null is returned.
				provider = (Provider) Class.forName(providerClazzName)
						.newInstance();
				providers.put(providerClazzName, provider);
			} catch (Exception e) {
				log.logError(e.getMessage());
			}
		}
		return provider;
	}

	public String getDefaultProviderClazz() {
		return DefaultProviderClazz;
	}

	public void setDefaultProviderClazz(String defaultProviderClazz) {
		// Affects only later getProvider() calls; providers already cached under other names stay
		// in the map.
		DefaultProviderClazz = defaultProviderClazz;
	}

}
