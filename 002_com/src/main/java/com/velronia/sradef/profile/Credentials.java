/*
 * Plain holder for an API key, username, password and session id; setters store values unchanged
 * and getters return null until the matching setter is called.
 */
package com.velronia.sradef.profile;

public class Credentials {

	private String apiKey;
	private String username;
	private String password;
	private String sessionId;

	public String getUsername() {
		return username;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getPassword() {
		return password;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

}
