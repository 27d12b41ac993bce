/*
 * Creates User instances by type name from UsersConf. The type's entry must be enabled, and its
 * repository class is instantiated through the no-argument constructor. Each method appends its
 * own name to the path of a BimisException before rethrowing it, and wraps any other exception.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.UserConf;
import com.valbetor.jraf.conf.bimis.UsersConf;

public abstract class UserFactory {

	public UserFactory() {

	}

	public static User getUser(String type) throws BimisException {
		try {
			UserConf conf = UsersConf.getInstance().getUserConf(type);
			// A disabled type is rejected with code "0000" before any class is loaded.
			if (!conf.isEnable()) {
				throw new BimisException("0000", type + "用户服务器未打开！");
			}
			String className = conf.getRepository();
			User obj = (User) java.lang.Class.forName(className).newInstance();
			return obj;
		} catch (BimisException be) {
			be.addPath("UserFactory.getUser()");
			throw be;
		} catch (Exception ex) {
			throw new BimisException(
					"com.valbetor.jraf.services.UserFactory.getUser()", ex);
		}
	}

	/**
	 * Resolves the type name configured as the check user and delegates to getUser; getLocalUser
	 * does the same with the local entry.
	 */
	public static User getChkUser() throws BimisException {
		try {
			String ckusrName = UsersConf.getInstance().getCheck();
			return getUser(ckusrName);
		} catch (BimisException be) {
			be.addPath("UserFactory.getChkUser()");
			throw be;
		} catch (Exception ex) {
			throw new BimisException(
					"com.valbetor.jraf.services.UserFactory.getChkUser()", ex);
		}
	}

	public static User getLocalUser() throws BimisException {
		try {
			String localName = UsersConf.getInstance().getLocal();
			return getUser(localName);
		} catch (BimisException be) {
			be.addPath("UserFactory.getLocalUser()");
			throw be;
		} catch (Exception ex) {
			throw new BimisException(
					"com.valbetor.jraf.services.UserFactory.getLocalUser()", ex);
		}
	}
}
