package com.valbetor.jraf.security;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.web.HTTPSessionDataFacotry;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * User Authenticator.
 * authenticator Base: BimisUser.
 */
public class UserAuthenticator extends Authenticator implements Serializable {
	private static final long serialVersionUID = -7091575659765935810L;
	/**
	 * Session key that setSessionAttribute writes this object under and getAuth reads back.
	 */
	public static final String sessionAuthName = "jraf_auth";

	private static Log log = new Log(UserAuthenticator.class.getName());

	private BimisUser user = null;

	/**
	 * Stays -1 when no user is given or reading it fails, so isSystemAdmin is then false.
	 */
	private int userID = -1; // 1 is root.
	private String userCode = null;
	private String userPwd = null;

	public UserAuthenticator() {
		this(null);
	}

	public UserAuthenticator(BimisUser user) {
		this(user, null);
	}

	public UserAuthenticator(BimisUser user, String userPwd) {
		this.user = user;
		this.userPwd = userPwd;
		// Any exception from the user's getters is only logged; fields read before it keep their
		// values, the rest stay at defaults.
		try {
			if (user != null) {
				this.userID = this.user.getUserID();
				this.userCode = this.user.getUserCode();
				// An explicit password wins; the user's plain password is only a fallback.
				if (userPwd == null)
					this.userPwd = this.user.getPlainPassword();
			}
		} catch (Exception e) {
			log.logError(e);
		}
	}

	/**
	 * get Authenticated Bimis User
	 * 
	 * @return Bimis User
	 */
	public BimisUser getUser() {
		return user;
	}

	/**
	 * get Authenticated User ID
	 * 
	 * @return user ID
	 */
	public int getUserID() {
		return this.userID;
	}

	/**
	 * get the User Code.
	 */
	public String getUserCode() {
		return this.userCode;
	}

	/**
	 * set the User Code
	 */
	public void setUserCode(String newUserCode) {
		this.userCode = newUserCode;
	}

	/**
	 * get the User Password
	 */
	public String getUserPwd() {
		return this.userPwd;
	}

	/**
	 * set the User Password.
	 */
	public void setUserPwd(String newPasswd) {
		this.userPwd = newPasswd;
	}

	/**
	 * check the Authenticator is System administrator
	 * 
	 * @return true when the user ID is 1
	 */
	public boolean isSystemAdmin() {
		// Uses the ID captured at construction, not the current user object.
		return this.userID == 1;
	}

	/**
	 * get Current Authenticator
	 * 
	 * @return UserAuthenticator
	 */
	public static UserAuthenticator currentAuthenticator() {
		UserAuthenticator ua = null;
		Authenticator ca = Authenticator.getAuthenticator();
		if (ca == null)
			return null;
		// Also null when the thread holds some other Authenticator subclass.
		if (UserAuthenticator.class.isAssignableFrom(ca.getClass())) {
			ua = (UserAuthenticator) ca;
		}
		return ua;
	}

	/**
	 * check User has Permission of action over specified Operator
	 * 
	 * @param sysName
	 * @param oprID
	 * @param action
	 * @return boolean true when has permission.
	 */
	public boolean chkActionPerm(String sysName, String oprID, String action) {
		// Needs a user; an instance built without one throws NullPointerException here.
		return this.user.chkActionPerm(sysName, oprID, action);
	}

	/**
	 * set Authenticator info for HttpSession
	 * 
	 * @param session
	 * @param bu
	 *            , if bu is null ,return null
	 * @return UserAuthenticator
	 * @throws BimisException
	 */
	public static UserAuthenticator setSessionAttribute(HttpSession session, BimisUser bu) throws BimisException {
		if (bu == null)
			return null;
		UserAuthenticator ua = new UserAuthenticator(bu);
		return ua.setSessionAttribute(session);
	}

	/**
	 * set Authinfo to session
	 * 
	 * @param session
	 * @return UserAthenticator or null when user is null
	 */
	public UserAuthenticator setSessionAttribute(HttpSession session) {
		// Without a user the session is left untouched.
		if (this.user == null)
			return null;
		// Numeric values are stored as strings.
		session.setAttribute("userid", this.user.getUserID() + "");
		session.setAttribute("usercode", this.user.getUserCode());
		session.setAttribute("username", this.user.getUserName());
		session.setAttribute("deptid", this.user.getDeptMent() + "");
		session.setAttribute("skinname", this.user.getSkinname());
		session.setAttribute("PageSize", this.user.getPagesize() + "");
		session.setAttribute("menutype", this.user.getMenuType());

		session.setAttribute(sessionAuthName, this);
		// Binds only the calling thread; other requests find this object through the session
		// attribute.
		setAuthenticator(this);
		HTTPSessionDataFacotry sdf = HTTPSessionDataFacotry.getInstance();
		sdf.iniSessionData(session);
		return this;
	}

	/**
	 * @return UserAuthenticator
	 */
	public static UserAuthenticator getAuth(HttpSession hrs) {
		// Null when absent; any other object under this key fails the cast.
		return (UserAuthenticator) hrs.getAttribute(sessionAuthName);
	}

	/**
	 * Initialize the session for the user with the given code.
	 * 
	 * @param session
	 * @param userCode
	 * @return UserAthenticator or null
	 * @throws BimisException
	 *             when Bimis user not found by userCode.
	 */
	public static UserAuthenticator setSessionAttribute(HttpSession session, String userCode) throws BimisException {
		// Unlike the BimisUser overload, a missing user throws instead of returning null.
		BimisUser bu = BimisUser.getInfoforCode(userCode);
		if (bu == null) {
			log.logWarn("Bimis User Not Found:" + userCode);
			throw new BimisException("0000", "Bimis User Not Found:" + userCode);
		} else {
			return setSessionAttribute(session, bu);
		}
	}

}
