/*
 * Holds one attachment's raw bytes, content type and name in mutable fields set through
 * constructors or setters; the byte array is stored and returned as the same reference, with no
 * copy.
 */
package com.velronia.mail.test;

import java.nio.charset.StandardCharsets;

public class MailAttachment {
	private byte[] content;
	private String contentType;
	private String name;

	
	public void setContent(byte[] content) {
		this.content = content;
	}
	public String getName() {
		return name;
	}
	public MailAttachment() {
		super();
	}
	public byte[] getContent() {
		return content;
	}
	public MailAttachment( byte[] content, String contentType ){
		this.content = content;
		this.contentType = contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public MailAttachment( String content, String contentType ){
		// The String form is turned into bytes with UTF-8, so the content type should describe
		// UTF-8 text.
		this.content = content.getBytes(StandardCharsets.UTF_8);
		this.contentType = contentType;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContentType() {
		return contentType;
	}

}
