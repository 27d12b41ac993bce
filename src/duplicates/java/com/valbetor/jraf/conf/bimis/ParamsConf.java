/*
 * Gives access to the parameters section under applications through a lazily created instance that
 * is registered for reload. The instance caches the section element. Both lookups query BimisConf
 * directly, and each returns null after printing or logging any failure.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import org.jdom.Element;

/**
 * 配置文件xml节点别名为：config/applications/parameters,请自行在applications标签下定义。
 */
public class ParamsConf implements ReloadAble {
	private static Log log = new Log(ParamsConf.class.getName());
	private static ParamsConf instance = null;
	private static Element root = null;
	private static final String myXPath = "/config/applications/parameters";

	private static Object syncLock = new Object();

	public ParamsConf() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 单实例类
	 */
	public static ParamsConf getInstance() {
		// 先检查实例是否存在，如果不存在才进入下面的同步块
		if (instance != null) {
			return instance;
		} else {
			// 同步块，线程安全的创建实例
			synchronized (syncLock) {
				// 再次检查实例是否存在，如果不存在才真正的创建实例
				if (instance != null) {
					return instance;
				} else {
					// Created under syncLock after a second null check, so concurrent first
					// callers end up sharing one instance. Registration lets BimisConf call reload
					// on it.
					instance = new ParamsConf();
					BimisConf.regist(instance);
					return instance;
				}
			}
		}
	}

	/**
	 * 获取实现类
	 * 
	 * @return
	 */
	public String getFactory() {
		try {
			String xpath = myXPath;
			Element node = BimisConf.getElement(xpath);
			return node.getAttributeValue("factory");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 通过类型取得对应的类名
	 * 
	 * @param type
	 *            类型
	 * @return 返回类名
	 */
	public String getParamClass(String type) {
		try {
			// Matches a parameter element at any depth under the section, e.g. type "date" gives
			// ".../parameters/descendant::parameter[@type='date']". The class attribute of that
			// node is returned.
			String xpath = myXPath + "/descendant::parameter[@type='" + type
					+ "']";
			Element node = BimisConf.getElement(xpath);
			if (node == null) {
				log.logError("找不到参数类型定义:" + type);

				return null;
			}
			return node.getAttributeValue("class");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 重新读取参数配置节点
	 */
	public void reload() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			e.printStackTrace();
		}

	}

}
