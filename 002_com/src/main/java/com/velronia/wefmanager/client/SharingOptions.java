package com.velronia.wefmanager.client;

public class SharingOptions {
	
	private String subject;	
	private String endUserName;
	private boolean singleUse;
	private boolean notify;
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

}
