/*
 * Loads message Properties files from the WEB-INF/lang folder under FileUtil.getWebPath and groups
 * them by the language code found in each file name. The result goes into one static map that all
 * instances share. onInit fills the map, and I18nUtil reads the same live map through getI18nMap
 * to look up message keys.
 */
package com.valbetor.jraf.lang;

import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.PropertiesUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nMessageInitializer implements Initializer {
	
	Logger logger = LoggerFactory.getLogger(getClass());
	
	public static String DEFAULT_I18N = "zh-cn";
	
	public static final String LANG_ZH_CN = "zh-cn";
	
	public static final String LANG_ZH_TW = "zh-tw";
	
	public static final String LANG_EN_US = "en-us";
	
	private static Map<String,Properties> i18nMap = new ConcurrentHashMap<String,Properties>();
	
	private static String[] i18nCodes =  new String[]{LANG_ZH_CN,LANG_ZH_TW,LANG_EN_US};
	/**
	 * 初期化时专门扫描lang资源
	 */
	@Override
	public void onInit(Element stepConf) {
		logger.debug("开始加载国际化信息资源！");
		String langFolderPath = FileUtil.getWebPath();
		
		if(!langFolderPath.endsWith(File.separator))
			langFolderPath = langFolderPath+File.separator;
		
		langFolderPath = langFolderPath+"WEB-INF"+File.separator+"lang";
		
		logger.debug("国际化信息资源文件夹："+langFolderPath);
		
		File langFolder = new File(langFolderPath);
		
		// A missing folder leaves the map as it was, so no messages are loaded.
		if(!langFolder.exists()){
			logger.debug("国际化信息资源文件夹："+langFolderPath+" 不存在!");
			return;
		}
		
		File[] langFiles = langFolder.listFiles();
		Properties tmp = null;
		String fileName = null;
		for(File langFile : langFiles){
			fileName = langFile.getName();
			logger.debug("加载国际化信息资源文件"+fileName);
			tmp = PropertiesUtils.getProperties(langFile);
			// Codes are tried in array order, and the loop stops at the first code the file name
			// contains, so each file feeds one language at most.
			for(String i18n : i18nCodes){
				if(fileName.contains(i18n)){
					// Map keys use underscores, so zh-cn becomes zh_cn, the same form I18nUtil
					// builds.
					String key = i18n.replaceAll("-", "_");
					if(null == i18nMap.get(key))
						i18nMap.put(key, tmp);
					else 
						putAll(i18nMap.get(key), tmp);
					break;
				}
			}
		}
		
		logger.debug("结束加载国际化信息资源！");
	}

	@Override
	public void onDestroy(Element stepConf) {
	}
	
	public static Map<String,Properties> getI18nMap(){
		return i18nMap;
	}

	/**
	 * Merges a later file into the Properties already stored for its language. A key that is
	 * already present is logged, and the later file's value wins.
	 */
	public synchronized void putAll(Properties dest, Properties from) {
		for (Map.Entry<Object, Object> e : from.entrySet()) {
			if (null != dest.get(e.getKey())) {
				logger.error("error ! Properties file exist duplicate key：" + e.getKey());
			}
			dest.put(e.getKey(), e.getValue());
		}
	}

}
