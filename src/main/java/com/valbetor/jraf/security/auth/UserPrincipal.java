/*
 * Principal whose identity is only the user code. Equality and hash code depend on that name
 * alone, with null handled, so UserLoginModule can remove principals by value and a Subject's
 * principal set holds at most one per code.
 */
package com.valbetor.jraf.security.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * JAAS 登录成功后放入 Subject 的用户身份，名称为用户代码。
 */
public class UserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 3208541203725498312L;

	private String name;

	/**
	 * @param name 用户代码
	 */
	public UserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UserPrincipal))
			return false;
		String other = ((UserPrincipal) o).getName();
		return name == null ? other == null : name.equals(other);
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return "UserPrincipal: " + name;
	}
}
