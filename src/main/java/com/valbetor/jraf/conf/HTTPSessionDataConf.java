/*
 * Reads SessionData.xml from the home path into its own inherited JDOM document and answers XPath
 * queries below the /jraf_data root. getInstance lazily creates one shared object whose
 * constructor loads the file at once. reload re-reads the file into the same object.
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

public class HTTPSessionDataConf extends JDomUtil implements ReloadAble {

    private static final long serialVersionUID = 6043546922341011198L;

    private static Log log = LogFactory.getLog(HTTPSessionDataConf.class);

    private static HTTPSessionDataConf _instance = null;

    public final static String configFileName = "SessionData.xml";
    
    private final static String myXPath =  "/jraf_data";

    /**
     * 加载会话数据配置文件。
     */
    public HTTPSessionDataConf() {
        super();
        init();
    }

    public static HTTPSessionDataConf getInstance() {
        if (_instance == null) {
            _instance = new HTTPSessionDataConf();
        }
        return _instance;
    }

    private void init() {
        String valbetor_Path = FileUtil.getHomePath();
        try {
            log.info("load HTTPSessionData配置文件:" + valbetor_Path + configFileName);
            // Home path and file name are joined with no separator, so the home path must end with
            // one. Errors are only logged and setXmlDoc is then skipped, leaving the previous
            // document in place.
            Document dataConf = JDomUtil.getDocument(new File(valbetor_Path + configFileName)); 
            setXmlDoc(dataConf);
            log.info("load HTTPSessionData配置文件 完成!");
        } catch (Exception ex) {
            log.error("load HTTPSessionData配置文件出错：");
        }
    }
    
    public String getSessionAttributeName() throws JDOMException {
        Element node = (Element) getSingleNode(myXPath);
        if(node!=null){
            // Returns the root's own element name, which is jraf_data whenever that node exists.
            return node.getName();
        }else{
            return null;
        }
    }
    
    public Element getRoot() throws JDOMException {
        Element node = (Element) getSingleNode(myXPath);
        return node;
    }
    
    /**
     * 获取指定名称节点的数据类型；
     * @param name 需要找到的节点名；
     * @return 根节点或其后代中第一个名为name的节点的clazz属性；找不到时返回null；
     * @throws JDOMException
     */
    public String getDataClass(String name) throws JDOMException {
        String clazz=null;
        // For name "user" the query is /jraf_data/descendant-or-self::user, which matches the root
        // itself or any descendant; the first match in document order wins.
        String xpath = myXPath+"/descendant-or-self::"+name;
        Element node = (Element) getSingleNode(xpath);
        if(node!=null){
            clazz = node.getAttributeValue("clazz");
        }
        return clazz;
    }
    
    public void reload() {
        init();
        
    }

}
