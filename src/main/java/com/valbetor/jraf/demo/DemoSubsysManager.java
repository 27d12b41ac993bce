/*
 * Answers the SubsysManager hooks for subsystem demo: the login fields are userid and userpwd, and
 * the user id is the user code. The password is sent plain or LTTSDes-encoded depending on the
 * subsystem's des flag, and no certificate is sent.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.conf.bimis.SubsysConf;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.services.SubsysManager;
import com.valbetor.jraf.util.encode.LTTSDes;

/**
 * 示例子系统demo的登录接入: 门户配置 config.xml /config/portal/subsys[@name='demo'] 的class.
 * 以当前用户的用户代码登录子系统; 子系统配置des="true"时, 密码按子系统的密钥以LTTSDes加密后传送.
 */
public class DemoSubsysManager extends SubsysManager {

	public DemoSubsysManager(SubsysConf conf) {
		super(conf);
	}

	public String getUserFieldName() {
		return "userid";
	}

	public String getPasswordFieldName() {
		return "userpwd";
	}

	public String getSubsysUserID(UserAuthenticator ua) {
		return ua.getUserCode();
	}

	public String getSubsysUserPWD(UserAuthenticator ua) {
		// When des is set, the password is encoded with the key getDesKey gives for this user;
		// otherwise it is sent as stored.
		if (getConf().isDes())
			return LTTSDes.getPasswdStr(getDesKey(ua), ua.getUserPwd());
		return ua.getUserPwd();
	}

	/** 子系统不用证书登录 */
	public String getSubsysUserCert(UserAuthenticator ua) {
		return null;
	}
}
