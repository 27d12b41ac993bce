/*
 * Keeps a static count of live HTTP sessions, raising it when a session is created and lowering it
 * when one is destroyed. When single sign-on is enabled, destroying a session also clears the
 * cached token for that session's "userid" attribute.
 */
package com.valbetor.jraf.web.listener;

import com.valbetor.jraf.cache.ssologin.UserTokenCacheService;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.util.Log;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class LoginSessionListener implements HttpSessionListener {
	private static Log log = new Log(LoginSessionListener.class);

	private static int count = 0;

	private boolean ssologin = false;

	public void sessionCreated(HttpSessionEvent se) {
		count++;
		log.logDebug("sessionCreated("+se.getSession().getId()+"DemoUser Log) count=" + count+";userid="+se.getSession().getAttribute("userid"));
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		// The single sign-on setting is read again on every session destroy, so a changed
		// configuration applies to the next session that ends.
		ssologin = BimisConf.isSSOLogin();
		count--;
		log.logDebug("sessionDestroyed(" + se.getSession().getId() + ") count="
				+ count+";userid="+se.getSession().getAttribute("userid"));
		if(ssologin)
			UserTokenCacheService.cleanTokenCache(se.getSession().getAttribute("userid"));
	}

	public static int getUserCount() {
		return count;
	}

}
