/*
 * Serializable holder for one folder listing: its name, path, a total count and the array of
 * FolderItem entries, all filled through setters.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileListing implements Serializable {

	private String name;
	private String path;
	/**
	 * Set separately from entries, so nothing keeps it equal to entries.length.
	 */
	private int total;
	private FolderItem[] entries;
	
	public void setPath(String path) {
		this.path = path;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public void setEntries(FolderItem[] entries) {
		this.entries = entries;
	}
	public FolderItem[] getEntries() {
		return entries;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public int getTotal() {
		return total;
	}
	
}
