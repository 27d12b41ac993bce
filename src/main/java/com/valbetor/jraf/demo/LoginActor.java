/*
 * Checks the user code and password against the user store and, on success, sets a new
 * UserAuthenticator as the current thread's authenticator.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.Actor;
import com.valbetor.jraf.services.BimisUser;

import org.jdom.Document;

/**
 * 登录交易(operation/demo/user.xml, actions=login): 用户库(config.xml /config/auth/users)校验用户代码与密码,
 * 成功时把用户的认证对象设为当前线程的认证器; 登录过滤器(FormLoginFilter、CSRFTokenFilter)在交易后把它放入会话.
 * 请求字段: usercode, jraf_password(交易日志中不记录以jraf_password为名的字段), corpcode(可无).
 */
public class LoginActor extends Actor {

	public Document login() {
		// Cleared first, so a failed login never leaves an earlier user on the thread.
		UserAuthenticator.setAuthenticator(null);
		try {
			BimisUser bu = BimisUser.getAndVerifyPassword(req.getReqDataStr("usercode"), req.getReqDataStr("jraf_password"),
					req.getReqDataStr("corpcode"));
			// Reached only when getAndVerifyPassword returns without throwing.
			UserAuthenticator.setAuthenticator(new UserAuthenticator(bu));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}
}
