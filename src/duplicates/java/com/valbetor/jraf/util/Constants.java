/*
 * Holds shared string constants; the XML header embeds the default charset, and the two key values
 * are read once from system properties when the class initializes.
 */
package com.valbetor.jraf.util;

public class Constants {
	public static final String DEFAULT_CHARSET = "gb2312";

	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\""
			+ DEFAULT_CHARSET + "\"?>";

	public static final String WEB_PATH = "D:\\item\\changchun\\bimis\\web";

	public static final String JNDI_PATH = "com/valbetor/jraf/util/config.properties";

	public static final String SYSTEM_ERROR_CODE = "-2";

	/**
	 * Uses the given default literal only when the system property is unset.
	 */
	public static final String DEFAULT_KEY = System.getProperty("valbetor.DefaultKey", "KEY_0001");

	public static final String LTTS_KEY = System.getProperty("valbetor.LttsKey", "KEY_0002");
}
