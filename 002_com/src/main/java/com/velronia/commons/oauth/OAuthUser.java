/*
 * Describes a user signed in through an outside provider: name, email, login name, and a fixed or
 * per-request logout address.
 */
package com.velronia.commons.oauth;

import javax.servlet.http.HttpServletRequest;

/**
 * A user signed in by an outside identity provider
 */
public interface OAuthUser {

	String getFullName();

	String getEmail();

	String getDefaultLogoutUrl();

	String getLoginName();

	/**
	 * Reads the provider's end-of-session address for this request
	 */
	String getLogoutUrl(HttpServletRequest request);
}
