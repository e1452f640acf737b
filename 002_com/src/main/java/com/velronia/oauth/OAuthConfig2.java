/*
 * Holds what one OAuth/OpenID Connect client needs: client id and secret, the provider's
 * authorization, token, user-info and end-session endpoints, an application name and a scope list.
 * OpenIdDiscovery fills the endpoints and scopes from a discovery document, using the JSON key
 * constants declared here. OAuthManager reads the values when it builds its flow and its redirect
 * URI. Setters store values as given, and only the client secret is normalized on read.
 */
package com.velronia.oauth;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class OAuthConfig2 {
	private String clientId;
	private String tokenEndpoint;
	/**
	 * OAuthManager appends this as the path after the base URL, so the redirect URI ends in "/app"
	 * unless it is set.
	 */
	private String appName = "app";
	private String userInfoEndpoint;
	private String endSessionEndpoint;
	/**
	 * getScopes hands out this same list, which is how OpenIdDiscovery adds the discovered scopes
	 * straight into it; setScopes replaces the list.
	 */
	List<String> scopes = new ArrayList<>();
	public final static String SCOPES_SUPPORTED = "scopes_supported";
	public static final String END_SESSION_ENDPOINT_KEY = "end_session_endpoint";
	public static final String USERINFO_ENDPOINT_KEY = "userinfo_endpoint";
	public static final String AUTHORIZATION_ENDPOINT_KEY = "authorization_endpoint";
	public final static String TOKEN_ENDPOINT_KEY = "token_endpoint";
	private String clientSecret;
	private String authorizationEndpoint;
	
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}
	

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setUserInfoEndpoint(String userInfoEndpoint) {
		this.userInfoEndpoint = userInfoEndpoint;
	}
	
	public List<String> getScopes() {
		return scopes;
	}
	

	public void setEndSessionEndpoint(String endSessionEndpoint) {
		this.endSessionEndpoint = endSessionEndpoint;
	}
	
	public String getUserInfoEndpoint() {
		return userInfoEndpoint;
	}


	public void setAuthorizationEndpoint(String authorizationEndpoint) {
		this.authorizationEndpoint = authorizationEndpoint;
	}


	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getClientId() {
		return clientId;
	}
	

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}
	

	public void setScopes(List<String> scopes) {
		this.scopes = scopes;
	}


	public String getClientSecret() {
		// A null, empty or blank secret is returned as null, so "  " comes back as null rather
		// than as whitespace.
		return (clientSecret == null || clientSecret.trim().isEmpty()) ? null : clientSecret;
	}
	
	public List<String> getDefaultScopes() {
		// A new three-entry list is built on each call, with "email" last; OAuthManager uses it
		// unless a system property selects the discovered scopes.
		List<String> defaultScopes = new ArrayList<>();
		defaultScopes.add(StringDecoder.decode(""));
		defaultScopes.add(StringDecoder.decode(""));
		defaultScopes.add("email");
		return defaultScopes;
	}
	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;		
	}

	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}


	public String getAppName() {
		return appName;
	}
}
