/*
 * User repository backed by the pcmc_user table, with action rights in pcmc_user_action. loadInfo
 * picks one lookup key, runs the query through the shared query helper and copies the first row
 * into the inherited fields; listAll builds a new LocalUser per row. setInfo keeps the stored
 * password that verifyPassword compares against, so a user must be loaded before verifying. Every
 * query opens its own PlatformDao and releases its connection afterwards.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.PlatformDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * 本地用户库：用户取自pcmc_user表，操作权限取自pcmc_user_action表。<br>
 * 由config.xml的/config/auth/users/user@repository配置，UserFactory按名称创建；
 * BimisUser.chkActionPerm通过反射调用本类的静态方法isAutherAction检查操作权限。
 */
public class LocalUser extends User {
	private static final long serialVersionUID = 1L;

	private static final String SQL_SELECT = "select userid,usercode,username,passwd,corpcode,disable,email,i18ncode from pcmc_user";

	private static final String SQL_AUTHER_ACTION = "select userid from pcmc_user_action where userid=? and sysname=? and oprid=? and actions=?";

	/**
	 * 库中保存的密码
	 */
	private String passwd = null;

	/**
	 * 按已设置的用户ID、用户代码(及客户代码)或用户名从pcmc_user载入用户信息
	 * 
	 * @return 找到用户返回true，否则返回false
	 */
	@Override
	public boolean loadInfo() throws BimisException {
		StringBuffer sql = new StringBuffer(SQL_SELECT);
		List<Object> bindVals = new ArrayList<Object>();
		// Key precedence is a positive userID, then userCode (narrowed by corpcode when set), then
		// userName; with none set, no query runs and the result is false. For example, userID 0,
		// userCode "u1" and corpcode null give "where usercode=?" with one bind value.
		if (userID > 0) {
			sql.append(" where userid=?");
			bindVals.add(new Long(userID));
		} else if (userCode != null) {
			sql.append(" where usercode=?");
			bindVals.add(userCode);
			if (corpcode != null) {
				sql.append(" and corpcode=?");
				bindVals.add(corpcode);
			}
		} else if (userName != null) {
			sql.append(" where username=?");
			bindVals.add(userName);
		} else {
			return false;
		}
		List<Element> records = query(sql.toString(), bindVals);
		if (records.isEmpty()) {
			return false;
		}
		// Only the first row is used when several match, such as the same usercode under two
		// corpcodes when corpcode is null.
		setInfo(records.get(0));
		return true;
	}

	@Override
	public Set listAll() throws BimisException {
		Set<User> users = new HashSet<User>();
		// An empty bind list selects every user. Duplicates in the HashSet collapse according to
		// User's equals and hashCode.
		for (Element record : query(SQL_SELECT, new ArrayList<Object>())) {
			LocalUser user = new LocalUser();
			user.setInfo(record);
			users.add(user);
		}
		return users;
	}

	@Override
	public String getPlainPassword() throws BimisException {
		return plainPassword;
	}

	@Override
	public void setPlainPassword(String password) throws BimisException {
		plainPassword = password;
	}

	/**
	 * 校验输入的密码与库中密码是否一致
	 */
	@Override
	public boolean verifyPassword(String password) {
		// A user loaded without a passwd value never matches. The comparison is exact and
		// case-sensitive.
		return passwd != null && passwd.equals(password);
	}

	/**
	 * 检查用户是否被授予某个系统下指定操作的权限(pcmc_user_action中有对应记录)
	 * 
	 * @param userid 用户ID
	 * @param sysName 系统名
	 * @param oprID 操作ID
	 * @param action 操作名
	 * @return 有权限返回true
	 */
	public static boolean isAutherAction(int userid, String sysName, String oprID, String action) throws BimisException {
		List<Object> bindVals = new ArrayList<Object>();
		bindVals.add(new Long(userid));
		bindVals.add(sysName);
		bindVals.add(oprID);
		bindVals.add(action);
		// Any matching row grants the right, and all four values must match exactly.
		return !query(SQL_AUTHER_ACTION, bindVals).isEmpty();
	}

	private void setInfo(Element record) {
		// parseInt throws NumberFormatException when userid is missing, empty or not numeric.
		userID = Integer.parseInt(record.getChildTextTrim("userid"));
		userCode = record.getChildTextTrim("usercode");
		userName = record.getChildTextTrim("username");
		passwd = record.getChildTextTrim("passwd");
		corpcode = record.getChildTextTrim("corpcode");
		disable = record.getChildTextTrim("disable");
		email = record.getChildTextTrim("email");
		i18nCode = record.getChildTextTrim("i18ncode");
	}

	private static List<Element> query(String sql, List<Object> bindVals) throws BimisException {
		PlatformDao dao = new PlatformDao();
		try {
			dao.setSql(sql);
			dao.setBindValues(bindVals);
			// Rows are read as the Record children of the result, each holding one child per
			// selected column, which setInfo reads by name.
			return dao.executeQuerySql(-1, 1).getChildren("Record");
		} catch (Exception ex) {
			// Any failure is wrapped in BimisException, and finally releases the connection on
			// both the success and failure paths.
			throw new BimisException("LocalUser.query()", ex);
		} finally {
			dao.releaseConnection();
		}
	}
}
