/*
 * Holds a handler's id, class name and status as read by HandlerConfiguration.init. getHandler
 * looks up the id first and loads the class name by reflection.
 */
package com.valbetor.jraf.handler;

/**
 * 拦截器表属性实体bean
 */
public class HandlerObject {

	// handid
	/** 拦截器ID */
	private String handid;

	// handClass
	/** 拦截器类 */
	private String handClass;

	// handstatus
	/** 状态 */
	private String handstatus;

	public String getHandid() {
		return handid;
	}

	public void setHandid(String handid) {
		this.handid = handid;
	}

	public String getHandClass() {
		return handClass;
	}

	public void setHandClass(String handClass) {
		this.handClass = handClass;
	}

	public String getHandstatus() {
		return handstatus;
	}

	public void setHandstatus(String handstatus) {
		this.handstatus = handstatus;
	}
}
