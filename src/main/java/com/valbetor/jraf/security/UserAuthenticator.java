/*
 * Wraps a logged-in BimisUser and copies its ID, code, corporation code and password into fields
 * when it is built. The static setSessionAttribute overloads resolve a user by code or take a user
 * object, build an authenticator, and pass it to the instance setSessionAttribute. That method
 * copies user details into HttpSession attributes, stores itself under "jraf_auth", registers
 * itself through setAuthenticator, and then runs the session data factory. Callers read the user
 * back with getAuth from a session or currentAuthenticator from the registered authenticator.
 * Permission checks delegate to the wrapped user.
 */
package com.valbetor.jraf.security;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.web.HTTPSessionDataFacotry;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * 对应登录用户的认证类,可通过currentAuthenticator获得用户取当前用户认证信息
 */
public class UserAuthenticator extends Authenticator implements Serializable {

    private static final long serialVersionUID = -7091575659765935810L;

    /**
     * Key read by getAuth; setSessionAttribute writes the same literal "jraf_auth", so the two
     * must change together.
     */
    public static final String sessionAuthName = "jraf_auth";
    private static Log log = new Log(UserAuthenticator.class.getName());
    private BimisUser user = null;
    /**
     * Stays -1 when no user is given or the copy fails before reaching it; -1 never satisfies
     * isSystemAdmin.
     */
    private int userID = -1;
    private String userCode = null;
    private String userPwd = null;
    private String corpcode = null;

    /**
     * 默认用户，不关联任何用户对象
     */
    public UserAuthenticator() {
        // Chains to the one-argument constructor with null, so every identity field keeps its
        // default.
        this(null);
    }

    /**
     * 自定义用户
     *
     * @param user 自定义用户
     */
    public UserAuthenticator(BimisUser user) {
        this(user, null);
    }

    /**
     * Copies corpcode, userID and userCode in that order; if a getter throws, the exception is
     * only logged and later fields keep their defaults.
     */
    public UserAuthenticator(BimisUser user, String userPwd) {
        this.user = user;
        this.userPwd = userPwd;

        try {
            if (user != null) {
                this.corpcode = user.getCorpcode();
                this.userID = user.getUserID();
                this.userCode = user.getUserCode();
                // An explicit password wins; only a null argument falls back to the user's plain
                // password.
                if (userPwd == null) {
                    this.userPwd = user.getPlainPassword();
                }
            }
        } catch (Exception e) {
            log.logError(e);
        }
    }

    /**
     * 获得当前对象关联用户的信息
     *
     * @return 用户对象
     */
    public BimisUser getUser() {
        return this.user;
    }

    public int getUserID() {
        return this.userID;
    }

    public String getUserCode() {
        return this.userCode;
    }

    public void setUserCode(String newUserCode) {
        this.userCode = newUserCode;
    }

    public String getUserPwd() {
        return this.userPwd;
    }

    public void setUserPwd(String newPasswd) {
        this.userPwd = newPasswd;
    }

    public boolean isSystemAdmin() {
        // Based only on the numeric ID, so a user with ID 1 qualifies whatever its code.
        return (this.userID == 1);
    }

    public String getCorpcode() {
        return corpcode;
    }

    /**
     * 获得当前已认证用户
     *
     * @return 用户认证对象
     */
    public static UserAuthenticator currentAuthenticator() {
        // Returns null both when nothing is registered and when the registered authenticator is
        // some other Authenticator type.
        UserAuthenticator ua = null;
        Authenticator ca = getAuthenticator();
        if (ca == null) {
            return null;
        }

        // isAssignableFrom also accepts subclasses of UserAuthenticator.
        if (UserAuthenticator.class.isAssignableFrom(ca.getClass())) {
            ua = (UserAuthenticator) ca;
        }
        return ua;
    }

    public static boolean isSuperUser() {
        UserAuthenticator ua = currentAuthenticator();
        // Case-sensitive suffix test on the user code, independent of isSystemAdmin; for example
        // "sysadmin" passes and "Admin" does not.
        return ua != null && ua.getUserCode() != null && ua.getUserCode().endsWith("admin");
    }

    /**
     * 检查当前用户对某个系统下的指定操作是否允许执行
     *
     * @param sysName 系统名
     * @param oprID   操作ID
     * @param action  所要进行的操作名
     * @return 如果允许执行, 返回true;否则返回false
     */
    public boolean chkActionPerm(String sysName, String oprID, String action) {
        // Requires an authenticator built with a non-null user, because the call goes straight to
        // that user.
        return this.user.chkActionPerm(sysName, oprID, action);
    }

    /**
     * 由用户对象创建UserAuthenticator对象并存入会话中
     *
     * @param session 会话数据对象
     * @param bu      要保存的用户对象
     * @return 被放入会话对象
     */
    public static UserAuthenticator setSessionAttribute(HttpSession session, BimisUser bu) throws BimisException
    {
        // A null user returns null before any session attribute is written.
        if (bu == null) {
            return null;
        }
        UserAuthenticator ua = new UserAuthenticator(bu);
        return ua.setSessionAttribute(session);
    }

    /**
     * Without a wrapped user nothing is written, nothing is registered, and null is returned.
     */
    public UserAuthenticator setSessionAttribute(HttpSession session) {
        if (this.user == null) {
            return null;
        }

        // 将用户信息写入会话属性
        session.setAttribute("userid", user.getUserID() + "");
        session.setAttribute("usercode", user.getUserCode());
        session.setAttribute("username", user.getUserName());
        session.setAttribute("deptid", user.getDeptMent() + "");
        session.setAttribute("skinname", user.getSkinname());
        session.setAttribute("deptcode", user.getDeptcode());
        session.setAttribute("deptname", user.getDeptname());
        session.setAttribute("orgcode", user.getOrgcode());
        session.setAttribute("PageSize", user.getPagesize() + "");
        session.setAttribute("menutype", user.getMenuType());
        session.setAttribute("areaNo", user.getAreano());
        session.setAttribute("corpcode", user.getCorpcode());
        session.setAttribute("roleList", user.getRoleList());
        session.setAttribute("jraf_auth", this);
        // Extra user attributes fill only keys that are still empty, so the fixed attributes above
        // win; a user attribute named "usercode" does not replace getUserCode's value.
        for (String key : user.getAttributeNames()) {
            if (session.getAttribute(key) != null) {
                continue;
            }
            session.setAttribute(key, user.getAttribute(key));
        }
        // Registration happens after all session attributes are written and before the session
        // business data is initialized.
        setAuthenticator(this);
        // 会话用户业务数据的处理
        HTTPSessionDataFacotry sdf = HTTPSessionDataFacotry.getInstance();
        sdf.iniSessionData(session);
        return this;
    }

    /**
     * 从会话中得到一个已认证的用户
     *
     * @param session 当前对话对象
     * @return 如果该对话中存在已认证的用户,返回该用户;否则返回空
     */
    public static UserAuthenticator getAuth(HttpSession session) {
        // Returns null when the attribute is absent; the cast throws ClassCastException if another
        // type was stored under this key.
        return (UserAuthenticator) session.getAttribute(UserAuthenticator.sessionAuthName);
    }

    /**
     * 使用一个HttpSession, 并且将用户名放入会话中
     *
     * @param session  当前对话对象
     * @param userCode 登录时的用户ID
     * @return 放入的用户身份认证对象
     */
    public static UserAuthenticator setSessionAttribute(HttpSession session, String userCode) throws BimisException {

        // Unlike the BimisUser overload, an unknown code is logged and raised as BimisException
        // "0000" instead of returning null.
        BimisUser bu = BimisUser.getInfoforCode(userCode);
        if (bu == null) {
            log.logWarn("Bimis User Not Found:" + userCode);
            throw new BimisException("0000", "Bimis User Not Found:" + userCode);
        }
        return setSessionAttribute(session, bu);
    }
}
