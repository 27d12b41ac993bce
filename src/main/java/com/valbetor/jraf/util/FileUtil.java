/*
 * Holds two static path settings, the home directory and the web root. When either was never set,
 * it falls back to a location derived from where FileUtil's code was loaded. getWebPath falls back
 * to getContextRealPath, which builds on getHomePath, so setting only the home path also moves the
 * derived web root. Also cuts paths down to file names and reads single keys from properties
 * files.
 */
package com.valbetor.jraf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 文件与路径工具类。保存系统主目录(HomePath，即 &lt;web根目录&gt;/WEB-INF/valbetor)
 * 和web根目录，并提供取文件名、读属性文件等功能。
 */
public class FileUtil {

	private static Log log = new Log(FileUtil.class);

	private static String homePath = null;

	private static String webPath = null;

	/**
	 * 设置主目录（不带结尾的分隔符）
	 */
	public static void setHomePath(String path) {
		homePath = path;
	}

	/**
	 * 取主目录，带结尾的分隔符。 尚未设置时按类所在的WEB-INF目录推出 &lt;web根目录&gt;/WEB-INF/valbetor。
	 */
	public static String getHomePath() {
		String path = homePath;
		if (path == null) {
			path = findHomePath();
			if (path == null)
				return null;
		}
		// Adds a separator only when it is missing, so "/a/b" and "/a/b/" both come back ending in
		// exactly one.
		if (!path.endsWith(File.separator))
			path = path + File.separator;
		return path;
	}

	private static String findHomePath() {
		try {
			String cls = new File(FileUtil.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI()).getPath();
			// Cuts at the first WEB-INF in the code location, so /srv/app/WEB-INF/classes becomes
			// /srv/app/WEB-INF/ plus the home folder name. Outside a WEB-INF layout, or on any
			// error, the result is null.
			int idx = cls.indexOf("WEB-INF");
			if (idx < 0)
				return null;
			return cls.substring(0, idx) + "WEB-INF" + File.separator
					+ "valbetor";
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 取web应用根目录（主目录向上两级），不带结尾的分隔符
	 */
	public static String getContextRealPath() {
		String home = getHomePath();
		if (home == null)
			return null;
		// Two parent steps from home reach the web root; for example, /srv/app/WEB-INF/home/
		// becomes /srv/app.
		return new File(home).getParentFile().getParentFile().getPath();
	}

	/**
	 * 设置web根目录
	 */
	public static void setWebPath(String path) {
		webPath = path;
	}

	/**
	 * 取web根目录，未设置时同getContextRealPath()
	 */
	public static String getWebPath() {
		if (webPath == null)
			return getContextRealPath();
		return webPath;
	}

	/**
	 * 取路径中最后的文件（目录）名，“/”和“\”都作为分隔符
	 */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		// Takes the last of either separator, so a\b/c.txt gives c.txt. With no separator, idx is
		// -1 and the whole path is returned.
		int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(idx + 1);
	}

	/**
	 * 读取属性文件file中key的值，文件不存在或读取失败时返回null
	 */
	public static String getPropertyValue(String file, String key) {
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Open and read errors are logged and give null. A missing key also gives null, so
			// callers cannot tell the two cases apart.
			p.load(in);
		} catch (IOException e) {
			log.logError("读取属性文件" + file + "出错：" + e.getMessage());
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return p.getProperty(key);
	}
}
