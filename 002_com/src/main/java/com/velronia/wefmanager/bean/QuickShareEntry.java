/*
 * Immutable pair of two strings fixed in the constructor; the expiration date stays plain text and
 * is never parsed or checked here.
 */
package com.velronia.wefmanager.bean;

/**
 * Who created a Quick Share folder and until when it is kept.
 */
public class QuickShareEntry {

	private final String creator;
	private final String expirationDate;

	public QuickShareEntry(String creator, String expirationDate) {
		this.creator = creator;
		this.expirationDate = expirationDate;
	}

	public String getCreator() {
		return creator;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
