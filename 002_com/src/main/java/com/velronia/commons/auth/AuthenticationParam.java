/*
 * Immutable holder of one user name, set once in the constructor and never checked for null.
 */
package com.velronia.commons.auth;

/**
 * Default authentication parameters kept in the session: the user that a login without a user
 * name stands for.
 */
public class AuthenticationParam {

	private final String userName;

	public AuthenticationParam(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
