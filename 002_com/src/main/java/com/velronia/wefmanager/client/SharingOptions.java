/*
 * Mutable holder for link-sharing choices and connection flags. Each field is reached through
 * plain getters and setters with no checks, and starts at the Java default, false for booleans and
 * null for strings.
 */
package com.velronia.wefmanager.client;

public class SharingOptions {
	
	private String subject;	
	private String endUserName;
	private boolean singleUse;
	private boolean notify;
	/**
	 * The flag and the password are set separately; nothing here requires a non-null password when
	 * passwordProtected is true.
	 */
	private boolean passwordProtected;
	private String password;
	
	public void setEndUserName(String endUserName) {
		this.endUserName = endUserName;
	}
	public String getEndUserName() {
		return endUserName;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getPassword() {
		return password;
	}
	public boolean isNotify() {
		return notify;
	}
	/**
	 * Like every setter here, this overwrites the value with no validation or side effects.
	 */
	public void setSingleUse(boolean singleUse) {
		this.singleUse = singleUse;
	}
	public void setNotify(boolean notify) {
		this.notify = notify;
	}
	public String getSubject() {
		return subject;
	}
	public boolean isSingleUse() {
		return singleUse;
	}
	public boolean isPasswordProtected() {
		return passwordProtected;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPasswordProtected(boolean passwordProtected) {
		this.passwordProtected = passwordProtected;
	}

	/**
	 * Flags for proxy use, public links and locking, set and read one by one with no dependencies
	 * between them.
	 */
	private boolean useProxy;
	private boolean publicLinkEnabled;
	private boolean lockEnabled;
	/**
	 * Written by setEnabled; this class offers no getter for it.
	 */
	private boolean enabled;
	/**
	 * The port is held as text, and no parsing or range check happens here.
	 */
	private String port;

	public boolean isUseProxy() {
		return useProxy;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	public boolean isPublicLinkEnabled() {
		return publicLinkEnabled;
	}
	public void setPublicLinkEnabled(boolean publicLinkEnabled) {
		this.publicLinkEnabled = publicLinkEnabled;
	}
	public boolean isLockEnabled() {
		return lockEnabled;
	}
	public void setLockEnabled(boolean lockEnabled) {
		this.lockEnabled = lockEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}

}
