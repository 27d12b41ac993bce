/*
 * Builds a tree of maps in the HTTP session from the element tree of HTTPSessionDataConf, and
 * resolves slash-separated paths against that tree. iniSessionData must run first on the shared
 * instance. It records the root element's name, and getSessionData uses that name as the session
 * attribute key.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.conf.HTTPSessionDataConf;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Builds the session data maps described by HTTPSessionDataConf and looks
 * them up by path.
 */

public class HTTPSessionDataFacotry {

	private static Log log = LogFactory.getLog(HTTPSessionDataFacotry.class);
	private static HTTPSessionDataFacotry instance = null;
	private HTTPSessionDataConf conf = null;
	private String sessionAttributeName = null;

	protected HTTPSessionDataFacotry(HTTPSessionDataConf conf) {
		this.conf = conf;
	}

	/**
	 * get jrafsessiondata facotry instance
	 * 
	 * @return HTTPSessionDataFacotry instance
	 */
	public static HTTPSessionDataFacotry getInstance() {

		if (instance == null) {
			instance = new HTTPSessionDataFacotry(HTTPSessionDataConf
					.getInstance());
		}
		return instance;
	}

	public void iniSessionData(HttpSession session) {
		try {
			Element node = conf.getRoot();
			sessionAttributeName = node.getName();
			// An existing attribute means the tree was already built for this session, so nothing
			// is rebuilt.
			Object obj = session.getAttribute(sessionAttributeName);
			if (obj != null)
				return;
			String className = node.getAttributeValue("clazz");
			Map data = (Map) Class.forName(className).newInstance();
			// The root map is stored before its children are added. If addChild throws, the partly
			// filled map stays in the session and later calls return early, and the failure is
			// only logged.
			session.setAttribute(sessionAttributeName, data);
			addChild(data, node);

		} catch (Exception e) {
			log.error("HTTPSessionData 初始化失败：");
		}
	}

	/**
	 * Works depth-first. Each child element becomes a new map of the class named in its clazz
	 * attribute, stored under the element's name and filled from that element's own children.
	 */
	private void addChild(Map obj, Element node)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		Iterator childs = node.getChildren().iterator();
		while (childs.hasNext()) {
			Element element = (Element) childs.next();
			String attName = element.getName();
			String clazz = element.getAttributeValue("clazz");
			Map child = (Map) Class.forName(clazz).newInstance();
			obj.put(attName, child);
			addChild(child, element);
		}

	}

	public Map getSessionData(HttpSession session, String path) {
		if (path == null)
			return null;

		Map rootdata = (Map) session.getAttribute(sessionAttributeName);
		if (rootdata == null)
			return null;
		// Drops everything up to the first slash. With root name "root", both "/root" and "root"
		// return the root map, while "/root/a/b" continues as "root/a/b".
		int index = path.indexOf("/");

		if (index >= 0)
			path = path.substring(index + 1);

		if (path.equals(sessionAttributeName)) {
			return rootdata;
		}
		return getSubSessionData(rootdata, path);

	}

	/**
	 * Trace for "root/a/b": the first segment is dropped, the map is asked for "a/b" as one key,
	 * then for "a", and the call recurses on that child with "a/b", which strips "a" and finds
	 * "b". A path with no slash left gives null.
	 */
	private Map getSubSessionData(Map rootdata, String path) {
		Map ret = null;
		if (path == null)
			return null;
		if (path.length() == 0)
			return null;

		int index = path.indexOf("/");

		if (index < 0)
			return null;

		path = path.substring(index + 1);
		ret = (Map) rootdata.get(path); // 直接用name/Sessionbean匹配
		if (ret != null)
			return ret;

		index = path.indexOf("/");
		if (index < 0)
			return null;
		String pname = path.substring(0, index);

		Map child = (Map) rootdata.get(pname);
		if (child == null)
			return null;

		return getSubSessionData(child, path);

	}

}
