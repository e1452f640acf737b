/*
 * Serializable set of search parameters: folder, query text, a recursive flag, and start and end
 * times as longs. It has plain getters and setters with no checks between them.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class SearchOptions implements Serializable {

	private String folder;
	private String query;
	private boolean recursive;
	
	/**
	 * Both times are 0 until set; nothing checks that start comes before end.
	 */
	private long startTime;
	private long endTime;
	
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public boolean isRecursive() {
		return recursive;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getQuery() {
		return query;
	}
	public String getFolder() {
		return folder;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
}
