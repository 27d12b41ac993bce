/*
 * Holds shared constant values: the default charset and matching XML header, log file and logger
 * names, a system error code, two keys read from JVM system properties with fallbacks, and file
 * and directory paths for configuration, MyBatis and Hibernate mapping files. The path constants
 * are built from FileUtil.getHomePath() and FileUtil.getContextRealPath() when this class is first
 * initialized, so whatever those return at that moment stays fixed for the life of the JVM.
 */
package com.valbetor.jraf.util;

import java.io.File;

public class Constants {
    public static final String DEFAULT_CHARSET = "gb2312"; 							//默认字符集

	/**
	 * Declares the same encoding as DEFAULT_CHARSET, so the two must be changed together.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"gb2312\"?>"; 	//xml头

	public static final String WEB_PATH = "D:\\item\\changchun\\bimis\\web";

    public static final String JNDI_PATH = "com/valbetor/jraf/util/config.properties";

    //定时调度任务日志文件名称
    public static final String LOG_QUARTZ_FILENAME = "bimis-quartz.log";

    //业务系统日志文件名称
    public static final String LOG_BIMIS_FILENAME = "bimis.log";

    //定时调度任务日志名称
    public static final String LOG_QUARTZ_NAME = "quartz";

    //系统级错误码
    public static final String SYSTEM_ERROR_CODE = "-2";

    //默认加密key, 由系统属性valbetor.DefaultKey设置
    public static final String DEFAULT_KEY = System.getProperty("valbetor.DefaultKey", "CHANGEME");

    /**
     * Like DEFAULT_KEY, read once at class initialization, so setting the system property after
     * this class has loaded has no effect.
     */
    public static final String LTTS_KEY = System.getProperty("valbetor.LttsKey", "CHANGEM1");

    //JRAF配置文件路径
    public static final String JRAF_CONFIG_FILEPATH = FileUtil.getHomePath()+"config.xml";

    //交易配置的目录
    public static final String JRAF_OPR_CONFIG_PATH = FileUtil.getContextRealPath() + File.separator + "WEB-INF" + File.separator + "config";

    //指令配置文件
    public static final String SUNCRS_CONFIG_FILEPATH = FileUtil.getHomePath()+"suncrs_config.properties";

    /**
     * Ends with File.separator, so a file name can be appended directly.
     */
    public static final String MYBATIS_SQL_XML_PATH = FileUtil.getHomePath()+"mybatis"+File.separator;

    public static final String MYBATIS_XML_FILE_SUFFIX = "mybatis.xml";

    public static final String END_DATE = "2099-12-31";

    public static final String HIBERNATE_JPO_XML_PATH = FileUtil.getHomePath()+"hbm"+File.separator;

    public static final String HIBERNATE_XML_FILE_SUFFIX = ".hbm.xml";
             
}
