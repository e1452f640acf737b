/*
 * A plain holder for one message's sender, recipient, subject and raw content bytes, each set and
 * read through its own accessor with no checks. The content array is stored and returned as the
 * same reference, so callers share and can change it.
 */
package com.velronia.mail.test;

public class MessageData {
	
	private String sender;
	private byte[] content;
	private String subject;
	private String recipient;
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	public byte[] getContent() {
		return content;
	}
	public String getSubject() {
		return subject;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public String getSender() {
		return sender;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getRecipient() {
		return recipient;
	}
	
}
