/*
 * User profile that OAuthManager.exchangeCode fills from the user-info response and keeps in the
 * HTTP session. Its principal name, through toString, also keys the credential store.
 */
package com.velronia.oauth;

import com.velronia.commons.oauth.OAuthUser;

import javax.servlet.http.HttpServletRequest;

public class UserProfile implements OAuthUser {
	String name;
	String email;
	String displayName;
	String fallbackName;
	String logoutUrl;	
	String accessToken;
	String uid;

	@Override
	public String toString() {
		return getPrincipalName();
	}
	
	/**
	 * An empty displayName falls back to email when email is non-empty, then to fallbackName when
	 * it is non-null; so displayName "", email "", fallbackName "x" gives "x".
	 */
	public String getPrincipalName() {
		if ((displayName == null || displayName.isEmpty()) && (email != null && !email.isEmpty())) {
			return email;
		}
		if ( (displayName == null || displayName.isEmpty()) && fallbackName != null) {
			return fallbackName;
		}
		return displayName;
	}
	
	public String getName() {
		return name == null ? "" : name;
	}
	
	@Override
	public String getFullName() {
		return getName();
	}
	
	@Override
	public String getEmail() {
		// Falls back only when email is null; exchangeCode sets "" for a missing email, so
		// profiles built there never fall back.
		if (email == null && fallbackName != null) {
			return fallbackName;
		}
		return email;
	}

	@Override
	public String getDefaultLogoutUrl() {
		return logoutUrl;
	}

	@Override
	public String getLoginName() {
		return getPrincipalName();
	}

	@Override
	public String getLogoutUrl(HttpServletRequest request) {
		// Calls the end-session endpoint through OAuthManager and returns that endpoint, or ""
		// when the call fails.
		return OAuthManager.getInstance().fetchUserInfo(request, accessToken);
	}	

}
