/*
 * Pairs a login with a full name; the display text places the login after the name, and sorting
 * uses the full name alone.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class UserLoginBean implements Comparable<UserLoginBean> {
	
	public String login;
	public String fullName;
	
	public UserLoginBean() { }
	
	public String getFullName() {
		return fullName + StringDecoder.decode("") + login + StringDecoder.decode("");
	}
	
	@Override
	public int compareTo(UserLoginBean bean) {
		// Uses case-sensitive String order; a null fullName on either side throws
		// NullPointerException.
		return this.fullName.compareTo(bean.fullName);
	}

}
