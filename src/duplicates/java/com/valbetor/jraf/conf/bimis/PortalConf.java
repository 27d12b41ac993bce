/*
 * Wraps the portal section as a lazily created instance that is registered for reload, and turns
 * its subsys elements into SubsysConf objects. The cached root serves getSubsysConfs and
 * getLoginUrl. getSubsysConf instead queries BimisConf with a path built from the name. reload
 * replaces only the cached root, so later calls read the new configuration.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 门户配置类 <br>
 * 门户配置的节点别名为：/config/portal
 */
public class PortalConf implements ReloadAble {

    private static PortalConf instance = null;

    private static Element root = null;

    private static final String myXPath = "/config/portal";

    private static Object syncLock = new Object();

    /**
     * Overwritten on each getLoginUrl call while root is set; "/" is the fallback value.
     */
    private String loginUrl = "/";
    
    private PortalConf () {
        try {
            root = BimisConf.getElement (myXPath);
        } catch (BimisException e) {
            e.printStackTrace ();
        }
    }

    /**
     * 单实例类
     */
    public static PortalConf getInstance() {
        // 先检查实例是否存在，如果不存在才进入下面的同步块

        if (instance != null) {
            return instance;
        }
        else {
            // 同步块，线程安全的创建实例
            synchronized (syncLock) {
                // 再次检查实例是否存在，如果不存在才真正的创建实例
                if (instance != null) {
                    return instance;
                }
                else {
                    instance = new PortalConf();
                    BimisConf.regist (instance);
                    return instance;
                }
            }
        }
    }

    /**
     * 根据名字获取子系统的配置对象封装类
     * @param name
     * @return
     */
    public SubsysConf getSubsysConf (String name) {

        // descendant-or-self finds a subsys element with that name at any depth under the portal
        // node. A null node still produces a SubsysConf, with every field unset, rather than null.
        String xpath = myXPath + "/descendant-or-self::subsys[@name='" + name + "']";
        try {
            Element node = BimisConf.getElement (xpath);
            return new SubsysConf (node);

        } catch (BimisException e) {
            e.printStackTrace ();
            return null;
        }
    }

    /**
     * 获取所有子系统配置
     * @return
     */
    public List getSubsysConfs() {
        List ret = new ArrayList();
        try {
            if (root == null) {
                return ret;
            }
            // Only direct subsys children are listed, unlike getSubsysConf, which also finds
            // nested ones. If an error occurs partway, the entries built so far are still
            // returned.
            List subsyss = root.getChildren ("subsys");
            for (int i = 0; i < subsyss.size(); i++) {
                SubsysConf subsconf = new SubsysConf ((Element) subsyss.get (i));
                ret.add (subsconf);
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return ret;
    }

    /**
     * 取登陆地址，进入门户的地址
     * @return
     */
    public String getLoginUrl() {
        if (root == null) {
            return "/";
        }
        loginUrl = root.getAttributeValue ("loginurl");

        // A missing or empty loginurl attribute falls back to "/".
        if (loginUrl == null || loginUrl.length() < 1) {
            loginUrl = "/";
        }

        return loginUrl;
    }

    /**
     * 重新读取门户配置节点
     * @see ReloadAble#reload()
     */
    public void reload() {
        try {
            root = BimisConf.getElement (myXPath);
        } catch (BimisException e) {
            e.printStackTrace ();
        }
    }

}
