/*
 * Keeps the maps from the latest setConfig call in static fields, so every instance of this
 * stateless bean in the class loader shares them. The class-level lock makes each pair of
 * assignments land together.
 */
package com.valbetor.jraf.ejb;

import java.util.HashMap;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * jraf配置的会话Bean(无状态)，组件接口为ejb.interfaces.JrafConfigs/JrafConfigsLocal。
 * 调用者用setConfig把配置交给EJB层，EJB层保存最后交来的一份；代码中没有读取它的地方。
 */
public class JrafConfigsBean implements SessionBean {

	private static HashMap configKey;
	private static HashMap configValue;

	public void setConfig(HashMap key, HashMap value) {
		synchronized (JrafConfigsBean.class) {
			configKey = key;
			configValue = value;
		}
	}

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
