/*
 * Counts live HTTP sessions: the count goes up when a session is created and down when one is
 * destroyed. Each change is logged with the session id and the session's "userid" attribute.
 */
package com.valbetor.jraf.web.listener;

import com.valbetor.jraf.util.Log;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class LoginSessionListener implements HttpSessionListener {
	private static Log log = new Log(LoginSessionListener.class);

	/**
	 * An instance field starting at zero, so it covers only the sessions this listener instance
	 * has seen.
	 */
	private int count = 0;

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		count++;
		log.logDebug("sessionCreated(" + se.getSession().getId() + "AlexKims Log)"
				+ " count=" + count + ";" + "userid="
				+ se.getSession().getAttribute("userid"));
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		count--;
		log.logDebug("sessionDestroyed(" + se.getSession().getId() + ")"
				+ " count=" + count + ";" + "userid="
				+ se.getSession().getAttribute("userid"));
	}

}
