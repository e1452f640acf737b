package com.velronia.oauth;

import com.velronia.commons.security.FileUploadBase;

import javax.servlet.http.HttpServletRequest;

public class UserProfile implements FileUploadBase {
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
	public String getDisplayName() {
		return getName();
	}
	
	@Override
	public String getEmail() {
		if (email == null && fallbackName != null) {
			return fallbackName;
		}
		return email;
	}

	@Override
	public String getLogoutUrl() {
		return logoutUrl;
	}

	@Override
	public String getUserPrincipal() {
		return getPrincipalName();
	}

	@Override
	public String fetchUserInfo(HttpServletRequest request) {
		return OAuthManager.getInstance().fetchUserInfo(request, accessToken);
	}	

}
