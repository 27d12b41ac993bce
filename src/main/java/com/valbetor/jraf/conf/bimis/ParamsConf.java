/*
 * Looks up the parameter factory name and the mapping from type to class under
 * /config/applications/parameters. getInstance creates one shared instance under syncLock, checks
 * for null a second time, and registers it through BimisConf.regist. The constructor and reload
 * cache the parameters element in root. getFactory and getParamClass query BimisConf directly on
 * each call rather than using root; both log errors and return null instead of throwing.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import org.jdom.Element;

/**
 *配置参数类，当某个应用需要有的时候才使用
 * <pre><parameters factory="com.valbetor...">
 * <parameter type="productType" class="com.cn.aaa" />
 * </parameters>
 * </pre>
 */
public class ParamsConf implements ReloadAble{
	private static Log log = new Log(ParamsConf.class.getName());
	private static ParamsConf instance = null;
	private static Element root = null;
	private final static String myXPath = "/config/applications/parameters";
	private static Object syncLock = new Object();

	public ParamsConf() {

		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			log.logError(e);
		}
	}

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static ParamsConf getInstance() {
		if (instance != null)
			return instance;
		synchronized (syncLock) {
			if (instance != null)
				return instance;
			instance = new ParamsConf();
			BimisConf.regist(instance);
		}
		return instance;
	}
	/**
	 * 返回工厂名
	 * @return
	 */
	public String getFactory(){
		try {
			String xpath = "/config/applications/parameters";
			Element node = BimisConf.getElement(xpath);
			return node.getAttributeValue("factory");
		} catch (Exception e) {
			log.logError(e);
		}
		return null;
	}
	/**
	 * 返回类型对应java类名
	 * @param type
	 * @return
	 */
	public String getParamClass(String type){
		try {
			// Example: type productType becomes
			// /config/applications/parameters/descendant::parameter[@type='productType'], which
			// matches a parameter at any depth; null means there is no such definition.
			String xpath = "/config/applications/parameters/descendant::parameter[@type='"+type+"']";
			Element node = BimisConf.getElement(xpath);
			if(node==null){
				log.logError("找不到参数类型定义:"+type);
				return null;
			}
			return node.getAttributeValue("class");
		} catch (Exception e) {
			log.logError(e);
		}
		return null;
	}

	public void reload() {
		try {
			root = BimisConf.getElement(myXPath);
		} catch (BimisException e) {
			log.logError(e);
		}
	}
}
