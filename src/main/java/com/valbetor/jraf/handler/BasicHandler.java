/*
 * Base for handlers that keeps a name and a map of named options. setOption overwrites an existing
 * key, getOption returns null for an unknown key, and init does nothing unless a subclass
 * overrides it.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.Handler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理器基类，保存处理器名称和选项；具体处理器实现 invoke 方法。<br>
 */
public abstract class BasicHandler implements Handler, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 处理器名称
	 */
	private String name;

	/**
	 * 处理器选项
	 */
	private Map<String, Object> options = new HashMap<String, Object>();

	public void setName(String name) {
		this.name = name;
	}

	public Object getOption(String name) {
		return options.get(name);
	}

	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	/**
	 * 默认无需初始化，子类按需覆盖。
	 */
	public void init() {
	}
}
