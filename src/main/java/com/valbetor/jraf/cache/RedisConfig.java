/*
 * Reads host, port, password, database and session timeout from the Redis node of the
 * configuration once, at construction, and keeps the built-in defaults for anything absent or
 * blank.
 */
package com.valbetor.jraf.cache;

import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.util.Log;

import org.jdom.Element;

/**
 * Redis缓存配置，读取config.xml中的/config/Redis节点，例如：
 * <pre>
 * &lt;Redis host="127.0.0.1" port="6379" password="" database="0" sessiontimeout="20"/&gt;
 * </pre>
 * 节点或属性缺省时使用127.0.0.1:6379、无密码、0号库；sessiontimeout单位为分钟。
 */
public class RedisConfig {
	private static Log log = new Log(RedisConfig.class);

	private final static String myXPath = "/config/Redis";

	private String host = "127.0.0.1";
	private int port = 6379;
	private String password = null;
	private int database = 0;
	private Integer sessionTimeout = null;

	public RedisConfig() {
		Element node = null;
		try {
			node = BimisConf.getElement(myXPath);
		} catch (Exception e) {
			log.logError("读取Redis配置出错，xpath=" + myXPath, e);
		}
		if (node == null) {
			return;
		}
		String value = node.getAttributeValue("host");
		if (value != null && value.trim().length() > 0) {
			host = value.trim();
		}
		value = node.getAttributeValue("port");
		if (value != null && value.trim().length() > 0) {
			// Non-numeric port, database or sessiontimeout text throws NumberFormatException out
			// of the constructor.
			port = Integer.parseInt(value.trim());
		}
		value = node.getAttributeValue("password");
		// Unlike the other attributes, the password is not trimmed and counts as set even when it
		// is only spaces; an empty attribute leaves it null.
		if (value != null && value.length() > 0) {
			password = value;
		}
		value = node.getAttributeValue("database");
		if (value != null && value.trim().length() > 0) {
			database = Integer.parseInt(value.trim());
		}
		value = node.getAttributeValue("sessiontimeout");
		if (value != null && value.trim().length() > 0) {
			sessionTimeout = Integer.valueOf(value.trim());
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public int getDatabase() {
		return database;
	}

	/**
	 * session超时时间（分钟），未配置时返回null。
	 */
	public Integer getSessionTimeout() {
		return sessionTimeout;
	}
}
