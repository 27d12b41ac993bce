/*
 * Builds Handler objects from handler XML elements and keeps a static registry of them by name.
 * getHandler checks the element, has createHandler produce an instance, and registers it under the
 * element's name attribute. createHandler first looks the type attribute up in that same registry,
 * so a type equal to an earlier handler's name reuses that instance. Only types with the java
 * prefix are instantiated, given their options and initialised.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class HandlerFactory {

	private static Map handlers = new HashMap();

	private static HandlerFactory instance = null;

	private HandlerFactory() {
	}

	static protected Map getHandlers() {
		return handlers;
	}

	static protected void setHandlers(Map handlers) {
		HandlerFactory.handlers = handlers;
	}

	public final static HandlerFactory getInstance() {
		if (instance == null)
			instance = new HandlerFactory();
		return instance;
	}

	public Handler getHandler(Element configer) {
		if (configer == null)
			throw new RuntimeException("必须提供处理器配置信息");

		if (!"handler".equals(configer.getName()))
			throw new RuntimeException("提供的并非处理器配置信息");

		Handler ret = null;
		String name = configer.getAttributeValue("name");

		ret = createHandler(configer);

		// Registration happens even when creation returned null, so a name can map to null. A
		// repeated name replaces the earlier entry.
		if (name != null) {
			if (ret != null) {
				ret.setName(name);
			}
			getHandlers().put(name, ret);
		}
		return ret;
	}

	private Handler createHandler(Element configer) {
		if (configer == null)
			throw new RuntimeException("必须提供处理器配置信息");

		if (!"handler".equals(configer.getName()))
			throw new RuntimeException("提供的并非处理器配置信息");

		Handler ret = null;
		String type = configer.getAttributeValue("type");
		ret = (Handler) getHandlers().get(type);
		if (ret != null) {
			return ret;
		}
		if (type == null)
			return null;

		// The limit of 2 keeps any later colons in the class part. For example, "java:a.b.C" gives
		// the prefix "java" and the class "a.b.C".
		String[] strs = type.split(":", 2);
		if (strs.length != 2) {
			throw new RuntimeException("处理器类型错，类型须由 前缀:类名 组成");
		}
		String pref = strs[0];
		String clsname = strs[1];

		// Any other prefix leaves ret null, and getHandler returns that null to its caller.
		if ("java".equals(pref)) {
			try {
				Class cls = Class.forName(clsname);
				ret = (Handler) cls.newInstance();
			} catch (ClassNotFoundException e1) {
				throw new RuntimeException(e1);
			} catch (InstantiationException e2) {
				throw new RuntimeException(e2);
			} catch (IllegalAccessException e3) {
				throw new RuntimeException(e3);
			}

			List opts = configer.getChildren("option");
			for (Iterator iter = opts.iterator(); iter.hasNext();) {
				Element opt = (Element) iter.next();
				String optname = opt.getAttributeValue("name");
				String optval = opt.getAttributeValue("value");
				// An option without a non-empty value attribute falls back to the element's text
				// content.
				if (optval == null || optval.length() == 0)
					optval = opt.getText();

				ret.setOption(optname, optval);

			}

			// init runs after all options are set, so a handler can read its options there.
			ret.init();
		}
		return ret;
	}

}
