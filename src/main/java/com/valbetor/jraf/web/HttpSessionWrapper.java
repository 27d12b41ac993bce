/*
 * Forwards every HttpSession call unchanged to the container session passed to the constructor. A
 * subclass changes behaviour by overriding only the calls it needs.
 */
package com.valbetor.jraf.web;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * HttpSession包装类，所有方法都委托给被包装的容器session；
 * 子类（如JrafCacheHttpSession）只需覆盖需要改变的方法。
 */
@SuppressWarnings("deprecation")
public class HttpSessionWrapper implements HttpSession {
	/**
	 * Not checked for null. A null here makes each forwarded call throw NullPointerException.
	 */
	private HttpSession session;

	public HttpSessionWrapper(HttpSession session) {
		this.session = session;
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public Object getAttribute(String name) {
		return session.getAttribute(name);
	}

	/**
	 * getValue, putValue, removeValue and getValueNames call the wrapped session directly, not
	 * this class's attribute methods. Overriding getAttribute alone therefore leaves getValue
	 * reading the container session.
	 */
	public Object getValue(String name) {
		return session.getValue(name);
	}

	public Enumeration<String> getAttributeNames() {
		return session.getAttributeNames();
	}

	public String[] getValueNames() {
		return session.getValueNames();
	}

	public void setAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}

	public void putValue(String name, Object value) {
		session.putValue(name, value);
	}

	public void removeAttribute(String name) {
		session.removeAttribute(name);
	}

	public void removeValue(String name) {
		session.removeValue(name);
	}

	/**
	 * Invalidates the container session itself, not just this wrapper.
	 */
	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}
}
