/*
 * A serializable result record for a public-link operation. It carries success, password,
 * email-sent and notify flags, the link URL, the expiry as epoch milliseconds and two message
 * strings. Getters and setters read and write these fields directly. getExpiresOnStr formats the
 * expiry for display.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

import unnamed.StringDecoder;

public class PublicLinkMeta implements Serializable{

	private boolean success;
	private boolean password;
	private boolean emailSent;
	private boolean notify;
	private String url;
	private long expiresOn;
	private String errorMessage;
	private String message;
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setPassword(boolean password) {
		this.password = password;
	}
	
	public boolean isNotify() {
		return notify;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// In here we can create a new String out of the date
	public String getExpiresOnStr() {
		// Zero or a negative value means no expiry date, so a fixed decoded string is returned
		// instead of a formatted date. For example, 0 or -1 both take this branch.
		if(expiresOn<=0)return StringDecoder.decode("");
		// A positive value is treated as epoch milliseconds and formatted with GWT's long date
		// pattern for the current locale.
		Date dt = new Date(expiresOn);
		return DateTimeFormat.getFormat( DateTimeFormat.PredefinedFormat.DATE_LONG).format(dt);
	}
	
	public void setEmailSent(boolean emailSent) {
		this.emailSent = emailSent;
	}
	
	public String getMessage(){
		return message;
	}
	
	public long getExpiresOn() {
		return expiresOn;
	}

	public boolean isEmailSent() {
		return emailSent;
	}
	
	public boolean isPassword() {
		return password;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
}
