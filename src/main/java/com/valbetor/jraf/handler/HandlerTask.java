/*
 * Plain data holder pairing a HandlerObject with a task number and a task type string, set and
 * read through its accessors with no checks.
 */
package com.valbetor.jraf.handler;

public class HandlerTask {

	private HandlerObject handlerObject;// 交易对象

	private Integer taskid;// 服务任务号
	private String tasktp;// 服务类型

	
	public HandlerObject getHandlerObject() {
		return handlerObject;
	}

	public void setHandlerObject(HandlerObject handlerObject) {
		this.handlerObject = handlerObject;
	}

	public Integer getTaskid() {
		return taskid;
	}

	public void setTaskid(Integer taskid) {
		this.taskid = taskid;
	}

	public String getTasktp() {
		return tasktp;
	}

	public void setTasktp(String tasktp) {
		this.tasktp = tasktp;
	}
}
