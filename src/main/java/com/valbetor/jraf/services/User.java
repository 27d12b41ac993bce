/*
 * Abstract base for user accounts, holding profile, department, corporation and role data as
 * mutable, serializable fields. Subclasses supply loading, listing and password handling. The copy
 * constructor and copyInfo pull each listed field from another User through its getters. Identity
 * rests on userID alone: equals and hashCode use it, and toString returns the user code.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 用户的超类
 */

public abstract class User implements java.io.Serializable {
	/**
	 * Fixed serialization version, so serialized users remain readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The default 0 is shared by every user whose ID was never set, which matters for equals.
	 */
	protected int userID = 0;
	protected String telephone = "";//联系电话
	protected String userCode = null;
	protected String userName = null;
	protected int deptMent = 0;//归属的部门中的常量
	protected String deptcode = "";
	protected String deptname;
	protected int pagesize = 15;
	protected String disable = "0";//禁用状态
	protected String remark = "";//备注
	protected String menuType = "1";//菜单类型
	protected String plainPassword = null;
	protected String skinname = null;
	protected String email = "";
	protected Long deptid;
	protected String areano;
	protected String defaultrole;
	protected String corpcode;
	protected String i18nCode;
	protected String orgcode;
	/**
	 * Role IDs; the list starts empty, so the copy constructor ends with exactly the source's
	 * roles.
	 */
	private List<Long> roleList = new ArrayList<Long>();
	
	protected User() {
	}

	public User(User user) {
		// Copies through the source's getters, including the abstract getPlainPassword.
		copyInfo(user);
	}

	protected void copyInfo(User user) {
		userID = user.getUserID();
		userCode = user.getUserCode();
		userName = user.getUserName();
		telephone = user.getTelephone();
		deptMent = user.getDeptMent();
		deptcode = user.getDeptcode();
		pagesize = user.getPagesize();
		disable = user.getDisable();
		remark = user.getRemark();
		menuType = user.getMenuType();
		skinname = user.getSkinname();
		email = user.getEmail();
		areano = user.getAreano();
		defaultrole = user.getDefaultrole();
		corpcode = user.getCorpcode();
		deptid = user.getDeptid();
		i18nCode = user.getI18nCode();
		orgcode = user.getOrgcode();
		// addAll appends to the current list instead of replacing it, so calling copyInfo on a
		// user that already has roles keeps the old IDs and may repeat some.
		roleList.addAll(user.getRoleList());
		// The password getter is abstract and may throw. An exception or a null value leaves this
		// user's plainPassword unchanged, so the rest of the copy still stands.
		try {
			String plnpwd = user.getPlainPassword();
			if (plnpwd != null)
				plainPassword = plnpwd;
		}
		catch (Exception e) {
		}
	}

	abstract public boolean loadInfo() throws BimisException;

	abstract public Set listAll() throws BimisException;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String newUserCode) {
		this.userCode = newUserCode;
	}

	abstract public String getPlainPassword() throws BimisException;

	abstract public void setPlainPassword(String password) throws BimisException;

	abstract public boolean verifyPassword(String password);

	public String getUserName() {
		return userName;
	}

	public int getDeptMent() {
		return deptMent;
	}

	public String getDeptcode() {
		return deptcode;
	}

	public int getUserID() {
		return userID;
	}

	public String getTelephone() {
		return telephone;
	}

	public int getPagesize() {
		return pagesize;
	}

	public String getDisable() {
		return disable;
	}

	public String getRemark() {
		return remark;
	}

	public String getMenuType() {
		return menuType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDeptMent(int deptMent) {
		this.deptMent = deptMent;
	}

	public void setDeptcode(String deptcode) {
		this.deptcode = deptcode;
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

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Instances of different concrete classes are never equal, even when they have the same
		// ID.
		if (getClass() != obj.getClass()) {
			return false;
		}
		User that = (User) obj;
		// Only userID is compared, so two users of the same class with ID 0 are equal whatever
		// their other fields hold.
		if (this.userID == that.userID) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		// Returns userID, so equal users always get equal hash codes.
		return userID;
	}

	public String toString() {
		// Returns null when userCode was never set.
		return this.userCode;
	}

	public String getSkinname() {
		return skinname;
	}

	public void setSkinname(String string) {
		skinname = string;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String string) {
		email = string;
	}
	
	public Long getDeptid() {
		return deptid;		
	}
	public void setDeptid(Long deptid) {
		this.deptid=deptid;
	}
	public String getAreano(){
		return areano;
	}
	public void setAreano(String areano){
		this.areano=areano;
			}

	public String getCorpcode() {
		return corpcode;
	}
	public void setCorpcode(String corpcode) {
		this.corpcode = corpcode;
	}

	public List<Long> getRoleList() {
		// Returns the live list, so changes made by the caller alter this user's roles.
		return roleList;
	}

	public void setRoleList(List<Long> roleList) {
		// Keeps the caller's list by reference instead of copying it.
		this.roleList = roleList;
	}

	public String getDefaultrole() {
		return defaultrole;
	}

	public void setDefaultrole(String defaultrole) {
		this.defaultrole = defaultrole;
	}

	public String getI18nCode() {
		return i18nCode;
	}

	public void setI18nCode(String code) {
		i18nCode = code;
	}

	public String getOrgcode() {
		return orgcode;
	}

	public void setOrgcode(String orgcode) {
		this.orgcode = orgcode;
	}

	public String getDeptname() {
		return deptname;
	}

	public void setDeptname(String deptname) {
		this.deptname = deptname;
	}
	
}
