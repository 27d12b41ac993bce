/*
 * Reads a classpath properties file and copies its jndi.factory, jndi.url, jndi.Base and
 * jndi.password values into a Hashtable. The table is keyed by the javax.naming.Context constants
 * for initial context factory, provider URL, principal and credentials.
 */
package com.valbetor.jraf.util;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

/**
 * 读入.properties属性文件，获取属性值。
 */
public class ReadProperties {
	private Log log = new Log(ReadProperties.class);
	/**
	 * 获得Properties参数
	 * 
	 * @param properFile
	 *            类路径下的属性文件
	 * @return JNDI初始化参数
	 */
	public Hashtable read(String properFile) {
		InputStream in;
		Properties p = null;
		Hashtable environment = new Hashtable();
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(
					properFile);
			p = new Properties();
			p.load(in);
			// A key missing from the file gives a null value, which Hashtable.put rejects by
			// throwing, so the entries after it are skipped.
			environment.put(Context.INITIAL_CONTEXT_FACTORY, p
					.get("jndi.factory"));
			environment.put(Context.PROVIDER_URL, p.get("jndi.url"));
			environment.put(Context.SECURITY_PRINCIPAL, p.get("jndi.Base"));
			environment.put(Context.SECURITY_CREDENTIALS, p
					.get("jndi.password"));
		} catch (Exception e) {
			// A missing resource (a null stream) or a load error is logged here, and the table is
			// returned empty or only partly filled.
			log.logError(e.getMessage());
			log.logDebug("获得JNDI初始化参数失败！");
		}
		return environment;
	}
}
