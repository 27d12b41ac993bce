/*
 * Abstract serializable user record that holds profile fields with defaults, while subclasses
 * supply loading, listing and password handling. The copy constructor pulls each field through the
 * source's getters. Identity for equals and hashCode rests on userID alone, and toString yields
 * userCode, so two objects with different codes still count as the same user when their IDs match.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;

import java.io.Serializable;
import java.util.Set;

public abstract class User implements Serializable {

	/**
	 * Copies every field from another user through copyInfo, so the argument must be non-null.
	 */
	public User(User user) {
		copyInfo(user);
	}

	/**
	 * Each profile field is read through the source's getter. The plain password is taken only
	 * when getPlainPassword returns non-null, and any exception it throws is swallowed, leaving
	 * this object's plainPassword as it was (null by default).
	 */
	protected void copyInfo(User user) {
		this.userID = user.getUserID();
		this.userCode = user.getUserCode();
		this.userName = user.getUserName();
		this.telephone = user.getTelephone();
		this.deptMent = user.getDeptMent();
		this.pagesize = user.getPagesize();
		this.disable = user.getDisable();
		this.remark = user.getRemark();
		this.menuType = user.getMenuType();
		this.skinname = user.getSkinname();
		try {
			String plnpwd = user.getPlainPassword();
			if (plnpwd != null) {
				this.plainPassword = plnpwd;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Leaves all fields at their declared defaults, e.g. userID 0, pagesize 15, disable "0",
	 * menuType "1".
	 */
	protected User() {

	}

	public abstract boolean loadInfo() throws BimisException;

	// 列出所有的用户
	public abstract Set listAll() throws BimisException;

	/**
	 * Zero until set. It is the sole key for equals and hashCode, so any two users still at 0
	 * compare equal.
	 */
	protected int userID = 0;

	// 用户手机
	protected String telephone = "";

	protected String userCode = null;

	protected String userName = null;

	// 部门号码
	protected int deptMent = 0;

	// 个性化每页显示数据的条数
	protected int pagesize = 15;

	// 账号是否被注毙
	protected String disable = "0";

	// 备注
	protected String remark = "";

	// 菜单类型
	protected String menuType = "1";

	protected String plainPassword = null;

	// 用户选择的cssname
	protected String skinname = null;

	public String getUserCode() {
		return this.userCode;
	}

	public void setUserCode(String newUserCode) {
		this.userCode = newUserCode;
	}

	/**
	 * Subclasses may throw here; copyInfo tolerates that and skips the password.
	 */
	public abstract String getPlainPassword() throws BimisException;

	public abstract void setPlainPassword(String password) throws BimisException;

	public abstract boolean verifyPassword(String password);

	public String getUserName() {
		return this.userName;
	}

	public int getDeptMent() {
		return this.deptMent;
	}

	public int getUserID() {
		return userID;
	}

	public String getTelephone() {
		return this.telephone;
	}

	public int getPagesize() {
		return pagesize;
	}

	public String getDisable() {
		return this.disable;
	}

	public String getRemark() {
		return this.remark;
	}

	public String getMenuType() {
		return this.menuType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDeptMent(int deptMent) {
		this.deptMent = deptMent;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public void setDisable(String disable) {
		this.disable = disable;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}

	/**
	 * True for the same instance, or for any User whose userID matches, whatever its other fields
	 * or concrete subclass; null or a non-User gives false.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!(obj instanceof User))
			return false;
		User that = (User) obj;
		if (this.userID == that.userID)
			return true;
		return false;
	}

	/**
	 * Returns userID itself, which keeps equal users in the same hash bucket as equals requires.
	 */
	public int hashCode() {
		return userID;
	}

	/**
	 * 返回用户代码
	 * 
	 * @return String
	 */
	public String toString() {
		return this.userCode;
	}

	public String getSkinname() {
		return skinname;
	}

	public void setSkinname(String skinname) {
		this.skinname = skinname;
	}

}
