/*
 * Plain holder for one implementation entry: a mode key, a description and an implementation class
 * name. InstanceFactory.put keys its registry by mode and loads implclass by name; desc is carried
 * but not read there.
 */
package com.valbetor.jraf.framework.factory;

/**
 * 功能建造 Mode
 * 
 * 
 */
public class ImplementBean {
	/** 功能实现模式标识 **/
	private String mode;// 模式
	/** 功能模式描述 **/
	private String desc;// 功能
	/** 功能模式实现类 **/
	private String implclass;// 接口

	public ImplementBean() {
	}

	public ImplementBean(String mode, String desc, String implclass) {
		this.mode = mode;
		this.desc = desc;
		this.implclass = implclass;
	}

	public String getMode() {
		return mode;
	}

	public String getDesc() {
		return desc;
	}

	public String getImplclass() {
		return implclass;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setImplclass(String implclass) {
		this.implclass = implclass;
	}
}
