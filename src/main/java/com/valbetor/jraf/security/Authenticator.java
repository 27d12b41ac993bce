/*
 * Keeps the authenticated user agent per thread in a ThreadLocal; getAuthenticator returns null
 * until setAuthenticator runs on that thread.
 */
package com.valbetor.jraf.security;

/**
 * a Agent for a Authenticated User.
 */
public abstract class Authenticator {
	static ThreadLocal authenticator = new ThreadLocal();

	public static Authenticator getAuthenticator() {
		return (Authenticator) authenticator.get();
	}

	public static void setAuthenticator(Authenticator auth) {
		authenticator.set(auth);
	}

}
