/*
 * Holds the details of one existing public link, filled in through setters, and renders them for
 * display. Timestamps are formatted through FileUtil2, and the anchor and remove getters wrap
 * stored values in decoded markup pieces.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

public class ExistingPublicLinkBean {
	private String creator;
	private long creationDate;
	private boolean upload;
	private boolean internet;
	private String localAnchor;
	private String internetAnchor;
	private long expirationDate;
	private String linkId;
	private String recipientName;
	private String recipientEmail;
	private boolean notify;

	/**
	 * The raw field is inserted by concatenation, so an unset anchor shows up as the text null
	 * rather than causing a failure.
	 */
	public String getInternetAnchor() {
		return StringDecoder.decode("") 
				+ internetAnchor 
				+ StringDecoder.decode("") 
				+ StringDecoder.decode("") 
				+ StringDecoder.decode("");			
	}
	public String getRecipientName() {
		return recipientName;
	}
	public void setLocalAnchor(String localAnchor) {
		this.localAnchor = localAnchor;
	}
	public boolean isNotify() {
		return notify;
	}
	public void setNotify(boolean notify) {
		this.notify = notify;
	}
	/**
	 * Returns one of two decoded labels, chosen only by the internet flag.
	 */
	public String getAccessibleFrom() {
		return ( internet ? StringDecoder.decode("") : StringDecoder.decode(""));
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getLinkType() {
		return upload ? "" : "";
	}
	public String getCreationDate() {
		return FileUtil2.formatDate(creationDate);
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}
	
	/**
	 * Builds the remove target from linkId alone; if linkId is unset, the text null is embedded.
	 */
	public String getRemoveAnchor() {
		return StringDecoder.decode("") + linkId + StringDecoder.decode("") + StringDecoder.decode("");
	}
	public void setUpload(boolean upload) {
		this.upload = upload;
	}
	public String getLocalAnchor() {		
		return StringDecoder.decode("") 
				+ localAnchor 
				+ StringDecoder.decode("")
				+ StringDecoder.decode("") 
				+ StringDecoder.decode("");		
	}
	public String getCreator() {
		return creator;
	}
	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	public void setInternetAnchor(String internetAnchor) {
		this.internetAnchor = internetAnchor;
	}
	/**
	 * Exactly 9999999999999L skips formatting and yields a fixed decoded string; any other value,
	 * including 0 for an unset field, is formatted as a date.
	 */
	public String getExpirationDate() {
		if ( expirationDate == 9999999999999L) {
			return StringDecoder.decode("");
		}
		return FileUtil2.formatDate(expirationDate);
	}
	
	public void setInternet(boolean internet) {
		this.internet = internet;
	}
	
	/**
	 * Makes the same special-value check as getExpirationDate, but formats any other value with
	 * the time of day.
	 */
	public String getExpirationDateWithTime() {
		if ( expirationDate == 9999999999999L) {
			return StringDecoder.decode("");
		}		
		
		return FileUtil2.formatDateTime(expirationDate);
	}
	
	public String getCreationDateWithTime() {
		return FileUtil2.formatDateTime(creationDate);
	}
	public String getLinkId() {
		return linkId;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	
	public String getRecipientEmail() {
		return recipientEmail;
	}
	public boolean isUpload() {
		return upload;
	}	
}
