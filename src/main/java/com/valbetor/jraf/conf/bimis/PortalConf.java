/*
 * Exposes the /config/portal section: its loginurl attribute and its subsys children, each wrapped
 * in a SubsysConf. getInstance creates one shared instance under syncLock, checks for null a
 * second time, and registers it through BimisConf.regist. The constructor and reload store the
 * portal element in the static root. getSubsysConfs and getLoginUrl read that cached root, while
 * getSubsysConf runs a new XPath query through BimisConf on each call. Failures are logged and
 * become null, an empty list or the default URL.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * 提供对<code><portal></code>配置的访问。一般通过<code>getInstance</code> 来获得此类的实例
 * 门户配置参数由portal节点决定，它下面有subsys 节点，它下面有group节点，此节点下包括了一组主菜单
 * 每个主菜单下可以包括若干个子菜单
 * <pre>
 *    <portal loginurl="/">
 *        <menu>
 *          <mainmenu group="验证相关的配置"  fun="" label="请输入您的用户名和密码：" />
 *          <submenu fun="bimis.services.auth.AuthWS!main" label="登录" />
 *          <submenu fun="bimis.services.auth.AuthWS!logout" label="退出" />
 *          <submenu fun="" label="分割线" />
 *          <submenu fun="bimis.services.auth.AuthWS!password" label="修改密码" />
 *        </menu>
 *        <subsys name="验证"> 
 *          <group name="bimis.services.auth.AuthWS">
 *             <menu display="true">
 *               <mainmenu fun="" label="请输入您的用户名和密码：" />
 *               <submenu fun="bimis.services.auth.AuthWS!main" label="登录" />
 *               <submenu fun="bimis.services.auth.AuthWS!logout" label="退出" />
 *               <submenu fun="bimis.services.auth.AuthWS!password" label="修改密码" />
 *           </menu>
 *         </group> 
 *         <group name="bimis.servics.auth....."><menu/></group>
 *      </subsys>
 *   </portal>
 *  </pre>
 */
public class PortalConf implements ReloadAble {

	private static PortalConf instance = null;

	private Log log = new Log(PortalConf.class);

	private static Element root = null;

	private final static String myXPath = "/config/portal";

	private static Object syncLock = new Object();

	private String loginUrl = "/";

	/**
	 * 读取配置
	 */
	private PortalConf() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			log.logError(e.getMessage());
		}
	}

	public static PortalConf getInstance() {
		if (instance != null)
			return instance;
		synchronized (syncLock) {
			if (instance != null)
				return instance;
			instance = new PortalConf();
			BimisConf.regist(instance);
		}
		return instance;
	}

	/**
	 * 返回某个子系统配置。
	 * 
	 * @param name
	 *            子系统名称
	 * @return
	 */
	public SubsysConf getSubsysConf(String name) {
		// descendant-or-self finds a subsys with this name at any depth under portal, whereas
		// getSubsysConfs lists only direct children.
		String xpath = "/config/portal/descendant-or-self::subsys[@name='"
				+ name + "']";
		try {
			Element node = BimisConf.getElement(xpath);
			return new SubsysConf(node);
		} catch (BimisException e) {
			log.logError(e.getMessage());
		}
		return null;
	}

	/**
	 * 返回所有的子系统配置
	 * 
	 * @return
	 */
	public List getSubsysConfs() {
		List ret = new ArrayList();
		try {
			if (root == null)
				return ret;
			// getChildren returns only direct subsys children of portal, in document order.
			List subsyss = root.getChildren("subsys");
			for (int i = 0; i < subsyss.size(); i++) {
				SubsysConf subsconf = new SubsysConf((Element) subsyss.get(i));
				ret.add(subsconf);
			}
		} catch (Exception e) {
			log.logError(e.getMessage());
		}
		return ret;
	}

	public String getLoginUrl() {
		if (root == null)
			return "/";
		loginUrl = root.getAttributeValue("loginurl");
		// An absent or empty loginurl falls back to the root path, so loginurl="" gives /.
		if (loginUrl == null || loginUrl.length() < 1)
			loginUrl = "/";
		return loginUrl;
	}

	/**
	 * Replaces only root and keeps the instance. getLoginUrl rereads the attribute from the new
	 * root on every call.
	 */
	public void reload() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			log.logError(e.getMessage());
		}
	}
}
