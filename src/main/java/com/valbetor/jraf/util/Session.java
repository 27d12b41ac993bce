package com.valbetor.jraf.util;

import java.util.Hashtable;

/**
 *
 * <p>Title: 适用于每一个session的一个变量库</p>
 *
 */
public class Session {
	/**
	 * Hashtable: a null key or value makes put throw NullPointerException, and a null key does the
	 * same for get and remove.
	 */
	private Hashtable sess = null;

	public Session() {
		sess = new Hashtable();
	}

	/**
	 * 将数据存入内存
	 *
	 * @param name
	 *            Object
	 * @param sValue
	 *            Object
	 */
	public void put(Object name, Object sValue) {
		sess.put(name, sValue);
	}

	/**
	 * 通过名称，获得数据
	 *
	 * @param name
	 *            Object
	 * @return Object
	 */
	public Object get(Object name) {
		return sess.get(name);
	}

	/**
	 * 清除数据
	 *
	 */
	public void clear() {
		sess.clear();
	}

	public Object remove(Object name) {
		Object result;
		result = sess.remove(name);
		return result;
	}

}
