package com.velronia.sradef.config;

/**
 * Key names for OAuth users.
 */
public interface OAuthUserKeys {
	/**
	 * Key for the OAuth user.
	 */
	public static final String OAUTH_USER_KEY = "sv_OAuthUser";
}
