/*
 * Resets the thread's authenticator to null at the start of every request; nothing is done when
 * the request ends.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.security.Authenticator;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * 每个请求开始时清除线程上的当前用户(security.Authenticator是ThreadLocal, 只有登录过滤器设置它):
 * 容器线程复用时, 未经登录过滤器的请求(如/httpprocesserservlet)不再以该线程上一个登录用户的身份执行。
 */
public class CurrentUserListener implements ServletRequestListener {

	public void requestInitialized(ServletRequestEvent sre) {
		Authenticator.setAuthenticator(null);
	}

	public void requestDestroyed(ServletRequestEvent sre) {
	}
}
