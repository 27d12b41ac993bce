/*
 * Answers JAAS callbacks from a servlet request. Name callbacks receive the j_username parameter
 * and password callbacks the j_password parameter. Both are read when handle runs, so the request
 * must still be usable when the login module calls it.
 */
package com.valbetor.jraf.security.auth.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * JAAS 回调处理器：从 HTTP 登录表单取用户名(j_username)和密码(j_password)
 * 交给 LoginModule。
 */
public class HttpFormCallbackHandler implements CallbackHandler {

	/**
	 * 表单中的用户名字段
	 */
	public static final String USERNAME_FIELD = "j_username";

	/**
	 * 表单中的密码字段
	 */
	public static final String PASSWORD_FIELD = "j_password";

	private HttpServletRequest request;

	/**
	 * @param request 提交登录表单的请求
	 */
	public HttpFormCallbackHandler(HttpServletRequest request) {
		this.request = request;
	}

	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// Any other callback type aborts the whole call with UnsupportedCallbackException, after
		// earlier callbacks in the array have already been filled.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(request
						.getParameter(USERNAME_FIELD));
			} else if (callbacks[i] instanceof PasswordCallback) {
				// An absent parameter leaves the password null rather than an empty array.
				String password = request.getParameter(PASSWORD_FIELD);
				((PasswordCallback) callbacks[i])
						.setPassword(password == null ? null : password
								.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callbacks[i],
						"Unrecognized Callback");
			}
		}
	}
}
