/*
 * Holder pairing a javax.mail Message with a subject string; the two are set and read
 * independently and never checked against each other.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

public class MessageHolder {

	public String getSubject() {
		return subject;
	}

	private String subject;

	private Message message;

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Message getMessage() {
		return message;
	}
}
