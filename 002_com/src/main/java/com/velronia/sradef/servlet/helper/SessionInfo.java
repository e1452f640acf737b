package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtil2;

/**
 * Represents a Web Authentication session
 *
 */
public class SessionInfo {
	/** Unique identifier of the user */
	private String userId;
	/** Time when this session was created. */
	private long createdTime;	
	/** Access token of this session */
	private String accessToken;
	/** Time when the user was last seen active in the system */
	private long lastAccessTime;
	/** Flag providing the user has been authenticated */
	private boolean authenticated;
	/** Flag indicating the user has been validated */
	private boolean validated;
	/** Flag indicating this session has expired */
	private boolean expired;
	/** Flag indicating this session has been revoked */
	private boolean revoked;	
	/** Flag indicating this session has been disabled */
	private boolean disabled;
	/** The flag indicating that a logout has been requested for this session */
	private boolean logoutRequested;
	
	/**
	 * Returns <tt>true</tt> if this user has at least been logged in to the
	 * application.
	 * 
	 * @return True if authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	public void setUserId(String userId) {
		touch();
		this.userId = userId;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	
	public boolean isValidated() {
		return validated;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Marks a user as authenticated
	 */
	public void markAuthenticated() {
		touch();
		authenticated = true;
	}

	/**
	 * Marks a user as validated. 
	 */
	public void markValidated() {
		touch();
		validated = true;
	}
	
	/**
	 * Marks this session as active / used at the current time.
	 */
	private void touch() {
		lastAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Marks this session as expired
	 */
	public void markExpired() {
		touch();
		this.expired = true;
	}
	
	/**
	 * Returns <code>true</code> if this session has expired.
	 * @return True if the session has expired
	 */
	public boolean isExpired() {
		return expired;
	}
	
	/**
	 * Marks this session as revoked.
	 */
	public void markRevoked() {
		touch();
		revoked = true;
	}
	
	public void markDisabled() {
		disabled = true;
	}
	/**
	 * Returns true if a session is disabled.
	 * 
	 * @return True if the session is disabled
	 */
	public boolean isDisabled() {
		return disabled;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	/**
	 * Sets the logout requested flag for this session. Requesting a logout
	 * does not by itself invalidate the session.
	 */
	public void requestLogout() {
		touch();
		logoutRequested = true;
	}
	
	public String getLastAccessFormatted() {
		return FileUtil2.formatTime(lastAccessTime);
	}
	public String getCreatedFormatted() {
		return FileUtil2.formatTime(createdTime);
	}
	public void setAccessToken(String accessToken) {
		touch();
		this.accessToken = accessToken;
	}
	
	public boolean isRevoked() {
		return revoked;
	}
	public SessionInfo(String userId) {
		this.userId = userId;
		createdTime = System.currentTimeMillis();
		
		touch();
	}
	
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Returns true if a session has been marked as logged out.
	 * 
	 * @return True if the session has been marked as logged out.
	 */
	public boolean isLogoutRequested() {
		return logoutRequested;
	}
}
