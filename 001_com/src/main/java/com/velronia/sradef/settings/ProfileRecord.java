/*
 * Plain holder for a profile's owner, title, comment and a URL value, with no validation.
 */
package com.velronia.sradef.settings;

public class ProfileRecord 
{
	private String owner;
	private String title;
	private String userName;
	private String comment;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The URL is stored in the userName field, which getUrl reads back.
	 */
	public void setUrl(String url) {
		this.userName = url;
	}

	public String getUrl() {
		return userName;
	}
	

	public String getTitle() {
		return title;
	}
	
	public String getComment() {
		return comment;
	}
	
}
