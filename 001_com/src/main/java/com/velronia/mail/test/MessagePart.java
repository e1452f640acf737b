/*
 * Pairs a JavaMail Message with a label string; both are set and read directly with no validation
 * and start null.
 */
package com.velronia.mail.test;

import javax.mail.Message;

public class MessagePart {
	
	private Message message;
	private String label;

	public Message getMessage() {
		return message;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getLabel() {
		return label;
	}

}
