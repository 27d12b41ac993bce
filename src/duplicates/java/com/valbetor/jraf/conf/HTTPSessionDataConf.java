/*
 * Reads SessionData.xml from the home directory into the inherited JDomUtil document, both at
 * construction and on reload. Queries are made relative to the /jraf_data root. getInstance hands
 * out a single shared instance, while the public constructor creates independent ones, each of
 * which parses the file.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 用于存取会话数据配置文件的配置信息 SessionData.xml.
 */
public class HTTPSessionDataConf extends JDomUtil implements ReloadAble{
	
	private static Log log = LogFactory.getLog(HTTPSessionDataConf.class);
	
	private static HTTPSessionDataConf _instance = null;
	
	public static final String configFileName = "SessionData.xml";
	
	private static final String myXPath = "/jraf_data";
	
	/**
     * 默认构造函数.
     */
	public HTTPSessionDataConf() {
		init();
	}
	
	public static HTTPSessionDataConf getInstance(){
			if(_instance ==null)
				_instance = new HTTPSessionDataConf();
			return _instance;
	}
	
    /**
     * 导入配置文件.
     */
    private void init(){
    	String valbetor_Path = FileUtil.getHomePath();
		try {
            //以下是由XML文件中取参数
        	log.info("load HTTPSessionData配置文件:" + valbetor_Path + this.configFileName);
        	
        	// As in the other loaders, the home path is joined directly to the file name.
        	Document dataConf = JDomUtil.getDocument(new File(valbetor_Path + this.configFileName));
            
            this.setXmlDoc(dataConf);
            
            log.info("load HTTPSessionData配置文件 完成!");
            
        } catch (Exception ex) {
        	// On failure, setXmlDoc is skipped, so the previously loaded document stays in use.
        	log.error("load HTTPSessionData配置文件出错：",ex);  
        }
		
    }
    
    public String getSessionAttributeName() throws JDOMException{
    	Element node = (Element)this.getSingleNode(this.myXPath);
    	if(node != null){
    		// The path matches only a root named jraf_data, so this returns that name or null.
    		return node.getName();
    	}
    	return null;
    }
    
    public Element getRoot() throws JDOMException{
    	return (Element)this.getSingleNode(this.myXPath);
    }
    
    public String getDataClass(String name) throws JDOMException{
    	String clazz = null;
    	
    	// Matches the root or any descendant with that name; for example, "user" gives
    	// /jraf_data/descendant-or-self::user.
    	String xpath = this.myXPath + "/descendant-or-self::" + name;
    	Element node = (Element)this.getSingleNode(xpath);
    	if(node != null){
    		// Null when the element has no clazz attribute.
    		clazz = node.getAttributeValue("clazz");
    	}
    	
    	return clazz;
    }
    
	public void reload() {
		init();
	}
}
