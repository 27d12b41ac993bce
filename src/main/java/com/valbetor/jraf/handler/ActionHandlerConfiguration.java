/*
 * Carries what is needed to run one handler for one subsystem, operation and action: the live
 * Handler instance, its task, and the parameter name and value from configuration.
 * HandlerConfiguration.init builds one per query row and files it under the before list, the after
 * list or both. HandlerProcess.invokeHandler later passes it to CommonHandler.invoke, so the
 * handler can read its own parameters.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.Handler;

/**
 * 功能说明：拦截器执行属性类<br>
 */
public class ActionHandlerConfiguration {

	/**
	 * 子系统名称
	 */
	private String subsys;

	/**
	 * 操作名称
	 */
	private String operation;

	/**
	 * 交互名称
	 */
	private String action;

	/**
	 * 拦截器
	 */
	private Handler handler;

	/**
	 * 拦截任务
	 */
	private HandlerTask handlerTask;

	/**
	 * 拦截器参数
	 */
	private String handParaName;

	/**
	 * 拦截器参数值
	 */
	private String handParaValue;

	/**
	 * 业务类型
	 */
	private String busstp;

	/**
	 * 拦截器位置
	 */
	private String handpos;

	/**
	 * 流程定义ID
	 */
	private String flowDefinitionId;

	public String getSubsys() {
		return subsys;
	}

	public void setSubsys(String subsys) {
		this.subsys = subsys;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * May be null when the configured class could not be loaded or instantiated; HandlerProcess
	 * then fails on this entry.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public HandlerTask getHandlerTask() {
		return handlerTask;
	}

	public void setHandlerTask(HandlerTask handlerTask) {
		this.handlerTask = handlerTask;
	}

	public String getBusstp() {
		return busstp;
	}

	public void setBusstp(String busstp) {
		this.busstp = busstp;
	}

	public String getHandpos() {
		return handpos;
	}

	public void setHandpos(String handpos) {
		this.handpos = handpos;
	}

	public String getHandParaName() {
		return handParaName;
	}

	public void setHandParaName(String handParaName) {
		this.handParaName = handParaName;
	}

	public String getHandParaValue() {
		return handParaValue;
	}

	public void setHandParaValue(String handParaValue) {
		this.handParaValue = handParaValue;
	}

	/**
	 * Null when no workflow definition matched the row.
	 */
	public String getFlowDefinitionId() {
		return flowDefinitionId;
	}

	public void setFlowDefinitionId(String flowDefinitionId) {
		this.flowDefinitionId = flowDefinitionId;
	}

}
