/*
 * Plain holder of an email address and two independent flags, one for download and one for upload,
 * set and read with no checks.
 */
package com.velronia.wefmanager.bean;

public class NotificationBean
{
	private boolean download;
	private String email;
	private boolean upload;
	
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isDownload() {
		return download;
	}
	public String getEmail() {
		return email;
	}
	public void setUpload(boolean upload) {
		this.upload = upload;
	}
	public boolean isUpload() {
		return upload;
	}
	public void setDownload(boolean download) {
		this.download = download;
	}
	
	
}
