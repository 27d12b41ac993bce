/*
 * Loads config.xml from the home directory into static fields and serves them through static
 * getters. Most getters call init when isInit is false, so the file is read on first use. init,
 * getString and getUtil share one jdomUtil: getUtil builds it on first need, and init replaces it
 * with a freshly parsed document. doReload runs init again and then calls reload on every object
 * stored by regist, so dependent settings can follow a changed file.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class BimisConf implements ReloadAble{
	
	private static String valbetor_Path = FileUtil.getHomePath();
	
	private static Log log = LogFactory.getLog(BimisConf.class);

    private static JDomUtil jdomUtil = null;
    
    /**
     * Raw map keyed by class, filled only by regist; doReload walks its values.
     */
    private static Map RegistConfs = new HashMap();
    
    private static String siteName = null;
    
    private static String bankpic = null;
    
    private static String appName = null;
    
    /**
     * Stays false until one init call reads every value without error; getters check it to decide
     * whether to load.
     */
    private static boolean isInit = false;
    
    private static String tempPath = null;

    private static String systemPath = null;
    
    private static String log4jConfig = null;
    
    private static String appLogPath = null;
    
    private static boolean debug = false;
    
    private static String reportUrl = null;
    
    private static String biReportUrl = null;
    
    private static String dataSourceProviderType = null;
    
    private static String jspEncoding = null;
    
    /**
     * 获取BIMIS处理器配置定义.
     * 
     */
    private static void init(){
    	// Cleared first, so a failed load leaves getters retrying init on every call.
    	isInit = false;

		try {
            //以下是由XML文件中取参数
        	log.info("load bimis配置文件:" + valbetor_Path + "config.xml");
        	
        	// The home path is joined straight to the file name, so it must already end with a
        	// separator.
        	Document bimisConf = JDomUtil.getDocument(new File(valbetor_Path + "config.xml"));
            
            // Swapping in the new document is what makes getString, and so doReload, see the
            // current file contents.
            jdomUtil = new JDomUtil(bimisConf);
            appName = getString("/config/bimisconfig/appname");
            siteName = getString("/config/bimisconfig/sitename");
            bankpic = getString("/config/bimisconfig/bankpic");
            dataSourceProviderType = getString("/config/bimisconfig/DataSourceProvider/@type");
            tempPath = getString("/config/temppath");
            appLogPath= getString("/config/bimisconfig/applogpath");
            systemPath= getString("/config/bimisconfig/systempath");
            log4jConfig= getString("/config/bimisconfig/log4jconfig/@propfile");
            // Boolean.valueOf gives true only for the text "true" in any case; a missing node or
            // any other text gives false.
            debug = Boolean.valueOf(getString("/config/debug"));
            reportUrl = getString("/config/ReportServer/@URL");
            biReportUrl = getString("/config/ReportServer/BIReport/@URL");
            jspEncoding = getString("/config/bimisconfig/jsp/@encoding");
            
            // Reached only if every read above succeeded.
            isInit = true;
            log.info("load bimis配置文件 完成!"); 
            
        } catch (Exception e) {
        	// Errors are swallowed: fields assigned before the failing read keep their new values,
        	// and the rest keep their old ones.
        	e.printStackTrace();	
        }
    }
    
    public static String getString(String xpath) throws JDOMException{
    	// Never checks isInit; it reads whatever document getUtil holds.
    	return getUtil().getSingleNodeString(xpath);
    }
    
    public static JDomUtil getUtil(){
    	// Creates the util from config.xml only if init has not yet set it. After that, the same
    	// instance is returned until init replaces it.
    	if(jdomUtil == null){
    		jdomUtil = new JDomUtil(JDomUtil.getDocument(new File(valbetor_Path + "config.xml")));
    	}
    	
    	return jdomUtil;
    }
  
    
    /**
     * getBIMISConf()
     * 得到BIMIS配置文件
     * @return Document
     */
    public static Document getBIMISConf()
    {
        return getUtil().getXmlDoc();
    }
    
    
    /**
     * getTempPath()
     * 得到临时目录路径
     * @return String
     */
    public static String getTempPath()
    {
    	if (!isInit){
    		init();
    	}  
        return tempPath;
    }
    
    
    /**
     * getElement()
     * 通过path路径获取元素,如果获取的条件有多个,则返回第一个元素
     * @param xPath 路径
     * @return org.jdom.Element
     * @exception BimisException
     */
    public static Element getElement(String xPath) throws BimisException
    {
    	try{
	    	if (!isInit){
	    		init();
	    	} 
	        // Returns the first match. A path that selects an attribute or text fails the Element
	        // cast, and that error is wrapped below.
	        return (Element)XPath.selectSingleNode(getBIMISConf(),xPath);
        }catch(Exception ex){
        	// An incoming BimisException is rethrown with this method added to its path; any other
        	// error is wrapped with code "0000" and the xPath.
        	if(ex instanceof BimisException){
				((BimisException)ex).addPath("BimisConf.getElement()");
				throw (BimisException)ex;
			}else{
        		throw new BimisException("0000","确保配置文件路径解析正确：xPath="+xPath,"BimisConf.getElement()",ex);
        	}
        }
    }
    

    /**
     * 得到应用的名称
     */
    public static String getAppname(){
    	if (!isInit){
    		init();
    	} 
    	return appName;
    }
    
    public static String getSiteName(){
    	if (!isInit){
    		init();
    	} 
    	return siteName;
    }
    
    public static String getAppLogPath(){
    	if (!isInit){
    		init();
    	} 
    	return appLogPath;
    }
    
    public static String getSystemPath(){
    	if (!isInit){
    		init();
    	} 
    	return systemPath;
    }
    
    public static String getLog4jConfig(){
    	if (!isInit){
    		init();
    	} 
    	return log4jConfig;
    }
    
    public static void setDebug(boolean isdebug){
    	// Leaves isInit unchanged, so if init has not run yet, the next isDebug call loads the
    	// file and overwrites this value.
    	debug = isdebug;
    }
    
    /**
     * 是否系统DEBUG运行模式
     */
    public static boolean isDebug(){	 	
    	if (!isInit){
    		init();
    	} 
        return debug;
    }  
    
    /**
     * 获取报表地址
     */
    public static String getRptUrl(){
    	if (!isInit){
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
        // Uses the report type "pams" by default.
        return getMingRptUrl("pams");
    } 
    
    public static String getMingRptUrl(String type){		
    	try {
			// The type goes between single quotes in the predicate; for example, "pams" gives
			// /config/ReportServer/MingReport[@type='pams']/@URL.
			return getString("/config/ReportServer/MingReport[@type='"+type+"']/@URL");
		} catch (JDOMException e) {			
			e.printStackTrace();
		}
		// Reached only after a JDOMException, whose trace has been printed.
		return null;
    } 

    /**
     * 登记Instance,用于配置的重新加载
     */
    public static void regist(ReloadAble instance){
    	// Keyed by class, so registering a second instance of the same class replaces the first.
    	RegistConfs.put(instance.getClass(),instance);
    }

    /**
     * 重新加载配置文件,并通知登记的相关配置
     *
     */
    public static void doReload(){
    	// Refreshes this class's own fields before notifying others, so a reload that reads
    	// BimisConf gets the new values.
    	init();
    	Iterator iter = RegistConfs.values().iterator();
    	while(iter.hasNext()){
    		Object obj = iter.next();
    		if(ReloadAble.class.isAssignableFrom(obj.getClass())){
    			ReloadAble instance = (ReloadAble) obj;
    			log.debug("重新加载配置："+obj.getClass().getName());
    			// An exception thrown here ends the loop, and the remaining registered objects are
    			// not reloaded.
    			instance.reload();
    		}else{
    			log.debug("非ReloadAble类不能重新加载配置："+obj.getClass().getName());
    		}
    	}
    }
    
    /**
     * (non-Javadoc)
     * @see com.valbetor.jraf.conf.ReloadAble#reload()
     */
	public void reload() {
		// An instance call reloads the shared static state and every registered object, not just
		// this one.
		doReload();
	}
	/**
	 * 获取数据源类型
	 */
	public static String getDataSourceProviderType(){
		if(!isInit){
    		init();
    	}
		return dataSourceProviderType;
	}
	
	//获取jsp页面的编码格式
	public static String getJspEncoding(){
		if(!isInit){
    		init();
    	}
		return jspEncoding;
	}
	
	/**
     * getBankpic()
     * 获取银行图片
     * @return String
     */
    public static String getBankpic()
    {
    	if (!isInit){
    		init();
    	}
        return bankpic;
    }
}
