/*
 * Holds one mail attachment as raw bytes with a file name and an optional content type, set
 * through the constructors or the setters; the byte array is stored and returned as given, not
 * copied.
 */
package com.velronia.commons.net.mail;

public class Attachment2 {

	private byte[] content;
	private String contentType;
	private String fileName;

	public void setFileName (String fName) {
		fileName = fName;
	}
	public String getFileName () {
		return fileName;
	}
	public Attachment2 () {
	}
	public Attachment2 (String txt, String fileName) {
		// Text content is kept as its UTF-8 bytes, and a null txt throws NullPointerException
		// here.
		this.content = txt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		this.fileName = fileName;
	}
	public Attachment2 (byte[] byteArray, String fileName) {
		this.content = byteArray;
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] fn) {
		content = fn;
	}
}
