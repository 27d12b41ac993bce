/*
 * Keeps one manager per file-name string and reloads that file through PropertiesUtils whenever
 * its modification time differs from the last load.
 */
package com.valbetor.jraf.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 属性文件管理器：每个属性文件一个实例，文件修改后自动重新读取。
 */
public class PropertyManager {

	private static final Map<String, PropertyManager> instances = new HashMap<String, PropertyManager>();

	private final File file;

	/**
	 * File.lastModified never returns -1, so the first getProperty always loads. A missing file
	 * reports 0, so it is not read again until it appears.
	 */
	private long lastModified = -1;

	private Properties props = new Properties();

	private PropertyManager(String fileName) {
		this.file = new File(fileName);
	}

	/**
	 * 取属性文件fileName对应的管理器
	 */
	public static synchronized PropertyManager getInstance(String fileName) {
		// The map is keyed by the exact string, so two spellings of the same path get two separate
		// managers.
		PropertyManager pm = instances.get(fileName);
		if (pm == null) {
			pm = new PropertyManager(fileName);
			instances.put(fileName, pm);
		}
		return pm;
	}

	/**
	 * 取属性值，没有该属性（或文件不存在）时返回defaultValue
	 */
	public synchronized String getProperty(String key, String defaultValue) {
		long modified = file.lastModified();
		if (modified != lastModified) {
			props = PropertiesUtils.getProperties(file);
			lastModified = modified;
		}
		return props.getProperty(key, defaultValue);
	}
}
