/*
 * Carries one trigger's settings, namely owner login, path, file name, type text, executable,
 * expiration and display name, through plain setters and getters. It also turns the user, path and
 * file filters into one readable criteria line.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

public class TriggerBean {
	
	private String path; 
	private String fileName; 
	private String userLogin; 
	private String triggerTypeString; 
	private String executablePath; 
	/**
	 * Zero or less counts as unset, and getExpirationDateString then returns fixed text instead of
	 * a formatted date.
	 */
	private long expirationDate;
	private String friendlyName;
	 
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getExecutablePath() {
		return executablePath;
	}
	
	 
	public String getPath() {
		return path;
	}
	 
 	public String getFileName() {
		return fileName;
	}
	
	public String getTriggerTypeString() {
		return triggerTypeString;
	}  
	
	public String getUserLogin() {
		return userLogin;
	}
	
	public long getExpirationDate() {
		return expirationDate;
	}
	
	public String getExpirationDateString() {
		if ( this.expirationDate <= 0 ) {
			return StringDecoder.decode("");  
		}
		return FileUtils.formatDate(this.expirationDate);
	}
	
	public void setUserLogin(String login) {
		this.userLogin = login;
	}
	public void setTriggerTypeString(String tt) {
		this.triggerTypeString = tt;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCriteria() { 
		// Appends three sections in a fixed order, user, then path, then file name, with a fixed
		// separator after each section except the last.
		StringBuffer str = new StringBuffer();
		
		// A value that is null, blank after trim, or equal ignoring case to the literal in the
		// third test is replaced by fixed text; the same three tests guard path and file name
		// below.
		if ( userLogin == null || userLogin.trim().length() == 0 || userLogin.equalsIgnoreCase("") ) {
			str.append(StringDecoder.decode(""));
		} else { 
			str.append(StringDecoder.decode(""));
			str.append(userLogin);
		} 
		str.append(StringDecoder.decode(""));
		
		if ( path == null || path.trim().length() == 0 || path.equalsIgnoreCase("") ) {
			str.append(StringDecoder.decode(""));
		} else { 
			str.append(StringDecoder.decode(""));
			str.append(path);
		} 
		str.append(StringDecoder.decode(""));
		
		if ( fileName == null || fileName.trim().length() == 0 || fileName.equalsIgnoreCase("") ) {
			str.append(StringDecoder.decode(""));
		} else { 
			str.append(StringDecoder.decode(""));
			str.append(fileName);
		} 

		return str.toString();
	}
	
}
