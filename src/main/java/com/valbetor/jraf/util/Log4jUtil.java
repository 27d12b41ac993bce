/*
 * Configures log4j. A log4j.properties file in the home path wins; otherwise console logging is
 * set up only when the root logger has no appenders yet, so repeated calls add no duplicate
 * console output.
 */
package com.valbetor.jraf.util;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * log4j初始化：优先使用主目录下的log4j.properties，没有时使用缺省的控制台输出。
 */
public class Log4jUtil {

	public static final String LOG4J_FILE = "log4j.properties";

	/**
	 * 配置log4j
	 */
	public static void setup() {
		File conf = new File(FileUtil.getHomePath() + LOG4J_FILE);
		if (conf.isFile()) {
			PropertyConfigurator.configure(conf.getPath());
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}
}
