/*
 * Exposes the session section under applications as SessionConf wrappers through a lazily created
 * instance. The constructor caches the section element, and getRootConf wraps that cached node.
 * getConfByPath and getConf query BimisConf with a path built under the section. reload drops the
 * instance, so the next getInstance constructs a new one, rereads the element and registers again.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * 应用部分Session配置类 <br>
 *包含应用的Session别名:config/applications/session
 */
public class SessionsConf implements ReloadAble {
    private static Log log = LogFactory.getLog (SessionsConf.class);
    private static SessionsConf instance = null;
    private static Element root = null;
    private static final String myXPath = "/config/applications/session";
    
    private static Object syncLock = new Object();

    private SessionsConf () {
        try {
            root = BimisConf.getElement (myXPath);
        } catch (BimisException e) {
            log.error("取Session配置出错，xpath"+myXPath,e);
        }
    }

    /**
     * 单实例类
     * @return SessionsConf实例直接引用
     */
    public static SessionsConf getInstance(){
        // 先检查实例是否存在，如果不存在才进入下面的同步块
    	
        if(instance != null) {
                return instance;
        } else {
                // 同步块，线程安全的创建实例
            synchronized(syncLock) {
                // 再次检查实例是否存在，如果不存在才真正的创建实例
                if(instance != null) {
                        return instance;
                } else {
                	// The constructor reads the section element, so creating the instance here is
                	// also what loads the configuration.
                	instance = new SessionsConf();
                	BimisConf.regist(instance);
                    return instance;
                }
            }
        }
    }

    /**
     * 取根session结点配置
     * @return
     */
    public SessionConf getRootConf () {
        return new SessionConf(root);
    }
    
    /**
     * 根据xpath 取得相应conf结点
     * @return 取得的conf结点
     */
    public SessionConf getConfByPath (String path) {
        // The path is appended as it is, so it must begin with "/" or an axis: "/session" gives
        // "/config/applications/session/session".
        String xpath = myXPath + path;
        try {
            Element node = BimisConf.getElement (xpath);
            return new SessionConf (node);
        } catch (BimisException e) {
            e.printStackTrace ();
            return null;
        } 
    }
    
    /**
     * 只能查到第一个符合type的conf
     * @param type
     * @return
     */
    public SessionConf getConf (String type) {
        // Searches the section node and all of its descendants and takes the first session with
        // that type. A null node still yields a SessionConf with unset fields.
        String xpath = myXPath + "/descendant-or-self::session[@type='"+type+"']";
        try {
            Element node = BimisConf.getElement (xpath);
            return new SessionConf (node);
        }catch (BimisException e) {
            log.error("",e);
            return null;
        } 
    }
    
    /**
     * 清空实例，下次取实例时重新读取配置
     * 
     * @see ReloadAble#reload()
     */
    public void reload() {
    	// Only the instance is cleared; root keeps the old element until a new instance is
    	// constructed.
    	instance=null;

    }

}
