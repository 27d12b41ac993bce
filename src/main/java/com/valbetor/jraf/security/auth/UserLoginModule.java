/*
 * JAAS login module that works in two phases, so initialize must run first. login asks the
 * callback handler for a name and password, checks them through BimisUser and remembers the
 * returned user code. commit then replaces any UserPrincipal already in the Subject with one for
 * that code. abort and logout remove the principal that was added and clear the remembered code,
 * so userCode and principal carry the state between these calls.
 */
package com.valbetor.jraf.security.auth;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.Log;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS 登录模块：用回调取得的用户代码和密码，按系统的校验用户库(config.xml 的
 * /config/auth/users，如 services.LocalUser 的 pcmc_user 表)校验用户，
 * 成功后把 UserPrincipal(用户代码)放入 Subject。
 * <p>
 * jaas.config 中的登录配置名为 com.valbetor.jraf.security.auth.accept(security.jaas.HttpLoginServlet 使用)。
 */
public class UserLoginModule implements LoginModule {

	private static Log log = new Log(UserLoginModule.class.getName());

	private Subject subject;

	private CallbackHandler callbackHandler;

	/**
	 * 校验通过的用户代码
	 */
	private String userCode = null;

	private UserPrincipal principal = null;

	/**
	 * Stores the subject and handler for the later phases; sharedState and options are ignored.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	public boolean login() throws LoginException {
		if (callbackHandler == null)
			throw new LoginException("No CallbackHandler");
		NameCallback nc = new NameCallback("username");
		PasswordCallback pc = new PasswordCallback("password", false);
		try {
			// Both callbacks are filled in one call. Handler I/O errors and unsupported-callback
			// errors are rethrown as LoginException, so the login counts as failed.
			callbackHandler.handle(new Callback[] { nc, pc });
		} catch (IOException e) {
			throw new LoginException(e.toString());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		}
		String name = nc.getName();
		// The char array is copied into a String before clearPassword wipes the callback's copy; a
		// missing password stays null.
		String password = pc.getPassword() == null ? null : new String(pc.getPassword());
		pc.clearPassword();
		// Blank or whitespace-only names fail before any user lookup. The name is trimmed before
		// verification, so " admin " is checked as "admin".
		if (name == null || name.trim().length() == 0)
			throw new FailedLoginException("用户代码为空");
		try {
			// The stored code is the one returned by BimisUser, not the typed name. A
			// BimisException becomes a FailedLoginException that carries its message.
			BimisUser bu = BimisUser.getAndVerifyPassword(name.trim(), password, null);
			userCode = bu.getUserCode();
		} catch (BimisException e) {
			log.logDebug("login fail:" + name + "," + e.getErrmsg());
			throw new FailedLoginException(e.getErrmsg());
		}
		return true;
	}

	public boolean commit() throws LoginException {
		// Returns false when login did not succeed, so nothing is added to the subject.
		if (userCode == null)
			return false;
		// 会话中保留的 Subject 只对应一个用户
		subject.getPrincipals().removeAll(subject.getPrincipals(UserPrincipal.class));
		principal = new UserPrincipal(userCode);
		subject.getPrincipals().add(principal);
		return true;
	}

	/**
	 * Undoes a pending or committed login by reusing logout. Returns false if login never set a
	 * user code.
	 */
	public boolean abort() throws LoginException {
		if (userCode == null)
			return false;
		logout();
		return true;
	}

	public boolean logout() throws LoginException {
		if (principal != null)
			subject.getPrincipals().remove(principal);
		principal = null;
		userCode = null;
		return true;
	}
}
