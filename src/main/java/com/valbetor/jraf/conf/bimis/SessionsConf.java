/*
 * Gives access to session bean settings under /config/applications/session and wraps the elements
 * in SessionConf objects. getInstance builds one instance under syncLock after a second null check
 * and registers it through BimisConf.regist; its constructor caches the session element in root.
 * getRootConf wraps that cached root. getConfByPath and getConf query BimisConf on each call and
 * return null after logging a BimisException.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * 该类配置某个或某几个类型的SessionBean，以可以自动从Session载入， session节点下
 * 包括session 节点和descendant session 节点（嵌套）
 * 
 * 示例如下：
 * <pre>
 * 			&lt;session  type="uid" method="get" >
			&lt;session  type="aa.ddd.classname"></session>
		&lt;/session ></pre>
 * 
 * 方法由method决定,不能有参数。这里仅仅提供了一级方法：get.也可以在这里再次放SessionBean,对其它Object进行限制
 */
public class SessionsConf implements ReloadAble {
	private static Log log = LogFactory.getLog(SessionsConf.class);

	private static SessionsConf instance = null;

	private static Element root = null;

	private final static String myXPath = "/config/applications/session";

	private static Object syncLock = new Object();

	private SessionsConf() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			log.error("取Session配置出错，xpath"+myXPath);
		}
	}

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static SessionsConf getInstance() {
		if (instance != null)
			return instance;
		synchronized (syncLock) {
			if (instance != null)
				return instance;
			instance = new SessionsConf();
			BimisConf.regist(instance);
		}
		return instance;
	}

	/**
	 * 返回root配置
	 * 
	 * @return
	 */
	public SessionConf getRootConf() {
		return new SessionConf(root);
	}

	/**
	 * 按mypath返回配置
	 * 
	 * @param path
	 * @return
	 */
	public SessionConf getConfByPath(String path) {
		// path is appended as given, so it must begin with an XPath step separator: /session[1]
		// gives /config/applications/session/session[1].
		String xpath = myXPath + path;
		try {
			Element node = BimisConf.getElement(xpath);
			return new SessionConf(node);
		} catch (BimisException e) {
			log.error("操作失败");
		}
		return null;
	}

	/**
	 * 返回类型对应conf
	 * 
	 * @param type
	 * @return
	 */
	public SessionConf getConf(String type) {
		// descendant-or-self matches the top session element or any nested one whose type
		// attribute equals the argument; the first match is wrapped.
		String xpath = myXPath + "/descendant-or-self::session[@type='" + type
				+ "']";
		try {
			Element node = BimisConf.getElement(xpath);
			return new SessionConf(node);
		} catch (BimisException e) {
			log.error("");
		}
		return null;
	}

	public void reload() {
		// Only drops the instance. root is refreshed when the next getInstance call builds and
		// registers a new one.
		instance = null;
	}
}
