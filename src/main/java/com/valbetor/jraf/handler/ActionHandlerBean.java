/*
 * Holds one row of the handler configuration query in HandlerConfiguration.init, one field per
 * selected column; the query result is requested as this class, so its property names line up with
 * the query's column names. init reads each row once to build a HandlerObject, a HandlerTask and
 * an ActionHandlerConfiguration, and the bean carries no logic of its own.
 */
package com.valbetor.jraf.handler;

/**
 * 拦截器POJO表属性实体类<br>
 */
public class ActionHandlerBean {

	/** 子系统 */
	private String subsys;

	/** operation */
	private String opertn;

	/** action */
	private String action;

	/** 业务类型 */
	private String busstp;

	/** 拦截器ID */
	private String handid;

	/** 拦截器类 */
	private String handcs;

	/** 状态 */
	private String handst;

	/** 拦截器任务 */
	private String tasktp;

	/** 参数名称 */
	private String handpa;

	/** 参数值 */
	private String handvl;

	/** 执行位置 */
	private String hndpos;

	/** 流程定义ID */
	private String flowid;

	public String getSubsys() {
		return subsys;
	}

	public void setSubsys(String subsys) {
		this.subsys = subsys;
	}

	public String getOpertn() {
		return opertn;
	}

	public void setOpertn(String opertn) {
		this.opertn = opertn;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getBusstp() {
		return busstp;
	}

	public void setBusstp(String busstp) {
		this.busstp = busstp;
	}

	public String getHandid() {
		return handid;
	}

	public void setHandid(String handid) {
		this.handid = handid;
	}

	public String getHandcs() {
		return handcs;
	}

	public void setHandcs(String handcs) {
		this.handcs = handcs;
	}

	public String getHandst() {
		return handst;
	}

	public void setHandst(String handst) {
		this.handst = handst;
	}

	public String getTasktp() {
		return tasktp;
	}

	public void setTasktp(String tasktp) {
		this.tasktp = tasktp;
	}

	public String getHandpa() {
		return handpa;
	}

	public void setHandpa(String handpa) {
		this.handpa = handpa;
	}

	public String getHandvl() {
		return handvl;
	}

	public void setHandvl(String handvl) {
		this.handvl = handvl;
	}

	/**
	 * Read by init with equals against "1", "2" or "3". A null value makes that call throw, and
	 * any other value leaves the row out of both lists.
	 */
	public String getHndpos() {
		return hndpos;
	}

	public void setHndpos(String hndpos) {
		this.hndpos = hndpos;
	}

	/**
	 * Comes from a left join, so it is null when no workflow row matches the subsystem and
	 * business type.
	 */
	public String getFlowid() {
		return flowid;
	}

	public void setFlowid(String flowid) {
		this.flowid = flowid;
	}

}
