/*
 * Serializable note record for one file, returned by FileManService.fetchFileNote. It holds the
 * text, the author, creation and last-change times as longs, and whether the text is HTML.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileNoteHolder implements Serializable {

	private String note;
	/**
	 * Times are plain longs, with no unit or zone fixed by this class.
	 */
	private long lastModifiedOn;
	private String author;
	private long createdOn;
	private boolean isHTML;
	
	public void setAuthor(String author) {
		this.author = author;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setLastModifiedOn(long lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public String getAuthor() {
		return author;
	}

	public long getLastModifiedOn() {
		return lastModifiedOn;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setHTML(boolean isHTML) {
		this.isHTML = isHTML;
	}

	public boolean isHTML() {
		return isHTML;
	}
}
