/*
 * Builds one shared XMLConfiguration from valbetor.xml in the home directory on first request and
 * returns the same object afterwards.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.util.FileUtil;

/**
 * 取得配置文件实例类
 */
public class ValbetorConfig {

	/** 配置文件名 */
	private static final String OPTION_FILE_NAME = "valbetor.xml";

	/** 配置对象 */
	private static Configuration config = null;

	/**
	 * 取得配置对象
	 * 
	 * @return Configuration
	 */
	public static Configuration getConfiguration() {
		// 如果未创建，则创建。
		if (null == config) {
			// The second null check inside the lock lets only the first waiting thread build the
			// object.
			synchronized (OPTION_FILE_NAME) {
				if (null == config) {

					try {

						String strPathName = FileUtil.getHomePath();
						System.out.println("strPathName" + strPathName);
						String configFilename = strPathName+OPTION_FILE_NAME;

						config = new XMLConfiguration(configFilename);
					} catch (Exception e) {
						// On failure, config stays null: this call returns null and the next call
						// tries again.
						e.printStackTrace();
					}

				}
			}
		}

		return config;
	}
}
