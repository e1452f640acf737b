package com.velronia.commons.net.mail;

public class MailAttachment {

	private byte[] content;
	private String fileName;
	private String mimeType;
	private String contentId;
	
	
	public byte[] getContent() {
		return content;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}


	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	public String getContentId() {
		return contentId;
	}
}
