/*
 * Pairs an invitation email address with a send status code and turns that code into a display
 * label and an image markup string.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class InvitationBean {
	
	public static final int UNKNOWN = 0;
	public static final int INVALID_EMAIL = 1;
	public static final int EMAIL_SENT = 2;
	public static final int ERROR_SENDING_EMAIL = 3;
	
	private String email;
	private int status;
	
	public InvitationBean(String email, int status) {
		this.email = email;
		this.status = status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Only codes 1 to 3 have labels; UNKNOWN and any other value give an empty string.
	 */
	public String getStatusStr() {
		if (status == INVALID_EMAIL) {
			return StringDecoder.decode("");
		} else if ( status == EMAIL_SENT ) {
			return StringDecoder.decode("");
		} else if (status == ERROR_SENDING_EMAIL) {
			return StringDecoder.decode("");
		} else {
			return "";
		}
	}
	public int getStatus() {
		return status;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * Each known code picks its own decoded wrapper around the label; unmatched codes fall to the
	 * last branch with an empty label inside.
	 */
	public String getStatusImage() {
		if (status == INVALID_EMAIL) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
		} else if ( status == EMAIL_SENT ) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
		} else if (status == ERROR_SENDING_EMAIL) {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
		} else {
			return StringDecoder.decode("") + getStatusStr() + StringDecoder.decode("");
		}		
	}
	public String getEmail() {
		return email;
	}
}
