/*
 * Loads one .properties file into a new Properties object, reading it as UTF-8 text and logging
 * any failure instead of throwing.
 */
package com.valbetor.jraf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 读取.properties文件的工具类。
 */
public class PropertiesUtils {

	private static Log log = new Log(PropertiesUtils.class);

	/**
	 * 读取属性文件（按UTF-8读入，\\uXXXX转义同样可用），读取失败时返回已读入的部分（可能为空）
	 */
	public static Properties getProperties(File file) {
		Properties p = new Properties();
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			p.load(in);
		} catch (IOException e) {
			log.logError("读取属性文件" + file + "出错：" + e.getMessage());
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return p;
	}
}
