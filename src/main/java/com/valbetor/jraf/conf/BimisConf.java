/*
 * Loads a central XML configuration into static fields and serves them through static getters. The
 * first getter that finds isInit false runs init. init parses the main file, appends the
 * parameters and initializers of every matching subsystem file into it, then reads each setting by
 * XPath. Failures inside init are logged, not thrown, so isInit stays false and the next getter
 * tries again. Other reloadable configuration objects register here, and doReload re-reads the
 * file before calling reload on each of them.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.Constants;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class BimisConf implements ReloadAble{
    
	private static Log log = LogFactory.getLog(BimisConf.class);
    
	private static JDomUtil jdomUtil = null;

    /**
     * Keyed by the instance's class, so registering a second object of the same class replaces the
     * first.
     */
    private static Map RegistConfs = new HashMap(); // key是类对象，而不是对象的名字。

    private static String siteName = null;

    private static String bankpic = null;

    private static String appName = null;
    
    private static boolean isInit = false;

    private static String tempPath = null;

    private static String systemPath = null;

    private static String log4jConfig = null;

    private static String appLogPath = null;

    private static boolean debug = false;

    private static String reportUrl = null; //报表服务地址

    private static String biReportUrl = null; //BI 报表服务地址
    
    private static String dataSourceProviderType = null;
    
    private static String jspEncoding = null;
    
    //登录界面加载读取bimis配置文件
    private static String loginSiteName = null; //登录界面网站名称
    
    private static String loginFooter = null; //登录界面网站尾

    private static String loginBankpic = null; //登录界面图片地址
    
    private static String mainFooter = null; //操作界面网站尾
    
    private static boolean isOpenI18n = false; //是否打开国际化
    
    /**
     * Kept when the file's defaultcorpcode element is empty or missing.
     */
    private static String defaultCorpcode = "DEFAULT"; //默认的corpcode
    
    //是否启用单点登录
    private static boolean ssologin = false;
    
    private static void init() {
    	// Cleared first so that, if parsing fails partway, getters keep calling init instead of
    	// treating the half-read values as loaded.
    	isInit = false;
        try {
            log.debug("load bimis配置文件:" + Constants.JRAF_CONFIG_FILEPATH);
            Document bimisConf = JDomUtil.getDocument(new File(Constants.JRAF_CONFIG_FILEPATH));
            // Replaces the cached document, so later getString and getElement calls read this
            // freshly merged tree.
            jdomUtil = new JDomUtil(bimisConf);
            //合并bimis主配置文件和各模块配置文件
            mergeSubsysConfig();
            
            appName = getString("/config/bimisconfig/appname");
            siteName = getString("/config/bimisconfig/sitename");
            bankpic = getString("/config/bimisconfig/bankpic");
            
            //登录界面配置参数
            loginSiteName = getString("/config/pcmcconfig/sitename");
            loginFooter = getString("/config/pcmcconfig/loginfooter");
            loginBankpic = getString("/config/pcmcconfig/bankpic");
            mainFooter = getString("/config/pcmcconfig/footer");
            String tempI18n = getString("/config/pcmcconfig/i18n");
            // Missing or empty means off; otherwise Boolean.valueOf yields true only for "true" in
            // any letter case, so "yes" or "1" also mean off.
            isOpenI18n = StringUtil.isNullOrEmpty(tempI18n) ? false : Boolean.valueOf(tempI18n);
            String tempDefaultCorpcode = getString("/config/pcmcconfig/defaultcorpcode");
            if(!StringUtil.isNullOrEmpty(tempDefaultCorpcode)){
            	defaultCorpcode = tempDefaultCorpcode;
            }
            
            dataSourceProviderType = getString("/config/bimisconfig/DataSourceProvider/@type");
            
            tempPath = getString("/config/temppath");

            appLogPath = getString("/config/bimisconfig/applogpath");

            systemPath = getString("/config/bimisconfig/systempath");

            log4jConfig = getString("/config/bimisconfig/log4jconfig/@propfile");

            // Only the text true, ignoring case, turns debug on.
            debug = Boolean.valueOf(getString("/config/debug"));

            reportUrl = getString("/config/ReportServer/@URL");

            biReportUrl = getString("/config/ReportServer/BIReport/@URL");
            
            jspEncoding = getString("/config/bimisconfig/jsp/@encoding");
            
            isInit = true;
            
            //单点登录开关
            String tempLogin = getString("/config/bimisconfig/ssologin");
            ssologin = StringUtil.isNullOrEmpty(tempLogin) ? false : Boolean.valueOf(tempLogin);
            
			log.debug("load bimis配置文件 完成!");
        } catch (Exception ex) {
            log.fatal("解析系统配置文件出错： config.xml", ex);
            log.error("操作失败");
        }
    }
    
    
    /**
     * 合并bimis主配置文件和各模块配置文件
     */
    private static void mergeSubsysConfig(){
    	Document mainDoc = jdomUtil.getXmlDoc();
    	Element rootEle = mainDoc.getRootElement();
    	Element mainAppsEle = rootEle.getChild("applications");
    	// Without applications in the main file, no subsystem file is merged and init goes on with
    	// the main settings alone.
    	if(mainAppsEle == null){
    		log.fatal("系统配置文件config.xml中不存在主要节点applications.");
    	}else{
    		File configDir = new File(Constants.JRAF_OPR_CONFIG_PATH);
    		File[] configDirFiles = configDir.listFiles(new FilenameFilter(){
    			public boolean accept(File dir, String name){
    		        // Only files whose names end in -sysconfig.xml are merged, for example
    		        // pams-sysconfig.xml but not pams.xml.
    		        if(name.endsWith("-sysconfig.xml")){
    		            return true;
    		        }else{
    		            return false;
    		        }
    		    }
    		});
    		
    		// listFiles returns null when the directory is missing or unreadable; the empty array
    		// turns that case into no merge.
    		if(configDirFiles == null){
    			configDirFiles = new File[0];
    		}
    		Document configDoc = null;
    		Element appsEle = null;
    		Element paramsEle = null;
    		Element initsEle = null;
    		// listFiles gives no guaranteed order, so the order in which subsystem entries are
    		// appended may differ between systems.
    		for(File configFile : configDirFiles){
    			//1、解析子系统配置文件
    			configDoc = JDomUtil.getDocument(configFile);
    			appsEle = configDoc.getRootElement().getChild("applications");
    			if(appsEle != null){
    				//2、合并子系统配置文件的parameters和initializers到bimis主配置文件
    				paramsEle = appsEle.getChild("parameters");
    				if(paramsEle != null){
    					// removeContent detaches the children from the subsystem document so they
    					// can be attached under the main parameters element, since a JDOM node can
    					// have only one parent.
    					mainAppsEle.getChild("parameters").addContent(paramsEle.removeContent());
    				}
    				initsEle = appsEle.getChild("initializers");
    				if(initsEle != null){
    					mainAppsEle.getChild("initializers").addContent(initsEle.removeContent());
    				}
    				configDoc = null;
    				appsEle = null;
    				paramsEle = null;
    				initsEle = null;
    			}
    		} 
    	}
    }
    
    /**
     * Reads through getUtil rather than init, so a call made before any getter has run init sees
     * the main file without the merged subsystem entries.
     */
    public static String getString(String xpath) throws JDOMException {
        return getUtil().getSingleNodeString(xpath);
    }

    public static JDomUtil getUtil() {
        if (jdomUtil == null) {
			// Fallback load that neither merges subsystem files nor sets isInit.
			jdomUtil = new JDomUtil(JDomUtil.getDocument(
					new File(Constants.JRAF_CONFIG_FILEPATH)));
        }
        return jdomUtil;
    }

    public static Document getBIMISConf() {
        return getUtil().getXmlDoc();
    }
    
    public static String getTempPath(){
        if(!isInit){
            init();
        }
        
        // With no configured temppath, falls back to a tmp folder under the web path and creates
        // it once; createDirectory needs the parent to exist, and on failure only an error is
        // logged while the path is still returned.
        if(StringUtil.isNullOrEmpty(tempPath)){
        	tempPath = FileUtil.getWebPath() + "/tmp";
        	Path tmpPath = Paths.get(tempPath);
        	if (!Files.exists(tmpPath)) {
        		try {
					Files.createDirectory(tmpPath);
				} catch (IOException e) {
					log.error(String.format("创建临时目录失败:%s",tempPath));
				}
        	}
        }        
        
        return tempPath;
    }
    
    public static Element getElement(String xPath) throws BimisException {
    	try{
    		if(!isInit){
    			init();
    		}
			// The XPath must select an element; an attribute or text node raises a
			// ClassCastException, which the catch below wraps.
			return (Element)XPath.selectSingleNode(getBIMISConf(), xPath);
        }catch(Exception ex){
        	// A BimisException from deeper code keeps its own code and gains this method in its
        	// path; any other error, such as a bad XPath, is wrapped with code 0000 and the xPath
        	// text.
        	if(ex instanceof BimisException){
        		((BimisException)ex).addPath("BimisConf.getElement()");
        		throw (BimisException)ex;
        	}
        	throw new BimisException("0000","确保配置文件路径解析正确：" + "xPath=" + xPath,"BimisConf.getElement()" ,ex);
        }
    }
    
    public static String getAppname() {
        if(!isInit){
            init();
        }
        return appName;
    }

    public static String getSiteName() {
        if(!isInit){
            init();
        }
        return siteName;
    }

    public static String getAppLogPath() {
        if(!isInit){
            init();
        }
        
        return appLogPath;
    }

    public static String getSystemPath(){
        if(!isInit){
            init();
        }
        
        return systemPath;
    }

    public static String getLog4jConfig() {
        if(!isInit){
            init();
        }                       
        return log4jConfig;
    }

    public static void setDebug(boolean isdebug) {
        debug = isdebug;                    
    }

    public static boolean isDebug(){
        if(!isInit){
            init();
        }                       
        return debug;
    }

    public static String getRptUrl() {
        if(!isInit){
            init();
        }
        return reportUrl;
    }

    public static String getBiRptUrl(){
        if(!isInit){
            init();
        }
        return biReportUrl;
    }
    
    public static String getMingRptUrl(){
    	return getMingRptUrl("pams");
    }
    
    public static String getMingRptUrl(String type) {
        try {
            // The type goes into the XPath unchanged; for "pams" the query is
            // /config/ReportServer/MingReport[@type='pams']/@URL. There is no init call here, and
            // a JDOMException yields null.
            return getString("/config/ReportServer/MingReport[@type=\'"+ type + "\']/@URL");
        } catch (JDOMException e) {
        	log.error("操作失败");
            return null;
        }
    }
    
    
    public static void regist(ReloadAble instance) {
        RegistConfs.put(instance.getClass(), instance);
    }
    
    public static void doReload(){
    	// Reloads this class first so registered objects see the new values during their own
    	// reload, then calls reload on each instance in the map's unspecified iteration order.
    	init();
    	Object obj;
    	ReloadAble instance;
    	for (Iterator iter = RegistConfs.values().iterator(); iter.hasNext();) {
    		obj = iter.next();    		
			if (ReloadAble.class.isAssignableFrom(obj.getClass())) {
				instance = (ReloadAble) obj;
				log.debug("重新加载配置：" + obj.getClass().getName());
				instance.reload();
			} else {
				log.error("非ReloadAble类不能重新加载配置：" + obj.getClass().getName());
			}
        }    	
    }

    
    public void reload() {
        doReload();
    }
    
    
    public static String getDataSourceProviderType(){
        if(!isInit){
            init();
        }
        return dataSourceProviderType;
    }
    
    
    public static String getJspEncoding(){
        if(!isInit){
            init();
        }
        return jspEncoding;
    }
    
    public static String getBankpic(){
    	if(!isInit){
            init();
    	}
    	return bankpic;
    }
    
    public static String getLoginSiteName(){
    	if(!isInit){
            init();
    	}
    	return loginSiteName;
    }
    
    public static String getLoginFooter(){
    	if(!isInit){
            init();
    	}
    	return loginFooter;
    }
    
    public static String getLoginBankpic(){
    	if(!isInit){
            init();
    	}
    	return loginBankpic;
    }
    
    public static String getMainFooter(){
    	if(!isInit){
            init();
    	}
    	return mainFooter;
    }
    
    public static boolean isOpenI18n(){
    	// Does not call init, so it returns false until another getter or refresh has loaded the
    	// file.
    	return isOpenI18n;
    }
    
    public static String getDefaultCorpcode(){
    	// Likewise stays DEFAULT until init has run.
    	return defaultCorpcode;
    }
    
    //获取初始化列表
    public static List<Element> getInitializers(){
    	// Starts as an empty list, so a missing initializers element or a lookup error gives an
    	// empty result rather than null.
    	List<Element> stepList = new ArrayList<Element>();
    	Element initEle = null;
    	try {
            initEle = getElement("/config/applications/initializers");
        } catch (BimisException e) {
        	log.error("操作失败");
        }
        if(initEle != null){
        	// Takes only direct step children, including those merged from subsystem files, in
        	// document order.
        	stepList = initEle.getChildren("step");
        }
        return stepList;
    }
    
    //重新加载配置文件方法
    public static void refresh(){
    	// Unlike doReload, re-reads only this class's settings and does not notify registered
    	// objects.
    	init();
    }
    
    //是否启用单点登录
    public static boolean isSSOLogin(){
        if(!isInit){
            init();
        }
        return ssologin;
    }
}
