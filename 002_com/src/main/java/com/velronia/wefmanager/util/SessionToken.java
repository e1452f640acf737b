/*
 * Plain holder for a session token's user id, session key, issue and expiry times (kept as
 * strings) and token text. toKey joins the user id and session key with a decoded separator, so
 * two tokens with the same pair produce the same key.
 */
package com.velronia.wefmanager.util;

import unnamed.StringDecoder;

public class SessionToken {

	String userId;
	String sessionKey;
	String expiresOn;
	String issuedAt;
	String token;
	
	
	public SessionToken() {
		
	}


	public void setExpiresOn(String expiresOn) {
		this.expiresOn = expiresOn;
	}


	public String getUserId() {
		return userId;
	}


	public String getSessionKey() {
		return sessionKey;
	}


	public void setIssuedAt(String issuedAt) {
		this.issuedAt = issuedAt;
	}


	public String getExpiresOn() {
		return expiresOn;
	}


	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public String getIssuedAt() {
		return issuedAt;
	}


	public void setToken(String token) {
		this.token = token;
	}


	public String getToken() {
		return token;
	}

	public String toKey() {
		return userId + StringDecoder.decode("") + sessionKey;
	}


}
