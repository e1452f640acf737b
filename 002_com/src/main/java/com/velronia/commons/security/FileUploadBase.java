package com.velronia.commons.security;

import javax.servlet.http.HttpServletRequest;

/**
 * A user signed in by an outside identity provider
 */
public interface FileUploadBase {

	String getDisplayName();

	String getEmail();

	String getLogoutUrl();

	String getUserPrincipal();

	/**
	 * Reads the user's details from the provider for this request
	 */
	String fetchUserInfo(HttpServletRequest request);
}
