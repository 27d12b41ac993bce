/*
 * A request wrapper that hands out a `JrafCacheHttpSession` wrapping the container session, so
 * session attributes are kept in the cache. The wrapper built for a request is kept and reused by
 * later lookups. The timeout comes from the Redis configuration.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.cache.JrafCache;
import com.valbetor.jraf.cache.RedisConfig;
import com.valbetor.jraf.util.Log;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class JrafHttpServletRequestWrapper extends HttpServletRequestWrapper {
	private JrafCacheHttpSession session ;
	private HttpServletResponse response;
	private JrafCache jrafCache;
	private RedisConfig rc;
	
	public JrafHttpServletRequestWrapper(HttpServletRequest request, HttpServletResponse response, JrafCache jrafCache,RedisConfig rc) {
		super(request);
		this.response = response;
		this.jrafCache = jrafCache;
		this.rc=rc;
	}

	@Override
	public HttpSession getSession(boolean create) {
		// `create=true` always builds a new wrapper around the container session, replacing the
		// one kept here. Attributes are unaffected because they are keyed by the same session id.
		if(create){
			session=new JrafCacheHttpSession(super.getSession(true),jrafCache,rc.getSessionTimeout());
			return session;
		}
		if(session!=null){
			return session;
		}
		// Without `create`, no session is made: the kept wrapper is returned, or an existing
		// container session is wrapped, or null is returned.
		HttpSession containerSession = super.getSession(false);
		if(containerSession==null){
			return null;
		}
		Log.debugLog(JrafHttpServletRequestWrapper.class.getName(), "新创建jrafcachehttpsession。" + containerSession.getId());
		session = new JrafCacheHttpSession(containerSession,jrafCache,rc.getSessionTimeout());
		return session;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	protected void writeSidToCookie(String sid) {
		Cookie mycookies = new Cookie("jsid", sid);
		// A negative max age makes this a browser-session cookie with path "/" that is dropped
		// when the browser closes.
		mycookies.setMaxAge(-1);
		mycookies.setDomain("locahost");
		mycookies.setPath("/");
		response.addCookie(mycookies);
	}
}
