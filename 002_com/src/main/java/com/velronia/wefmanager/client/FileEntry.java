package com.velronia.wefmanager.client;

import unnamed.StringDecoder;

/**
 * Describes a file or folder entry with its name, file name, base path, label, depth and timestamp
 * 
 */
public class FileEntry {
	private String name;
	
	private String fileName;

	/** Path from which a relative path is computed */
	private String basePath;
	
	/** If this is true, then this entry denotes a folder */
	private boolean folder = false;	
	
	
	private String label;	
	
	private int depth;
	
	public static final String FOLDER_TYPE = "Folder";

	/** Time in milliseconds */
	private long timestamp;
	
	public String getBasePath() {
		return basePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Return the relative path of this file, compared to the base path specified 
	 * as argument
	 * @param refPath is the reference path to remove from the start of the base path
	 * @return the relative path of this path, or refPath if the base path does not start with it.
	 */
	public String toRelativePath(String refPath) {
		if (basePath == null || !basePath.startsWith(refPath)) return refPath;
		return basePath.substring(refPath.length());
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDepth(int i) {
		this.depth = i;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBasePath(String path) {
		this.basePath = path;
	}

	public int getDepth() {
		return depth;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		if (folder) return FOLDER_TYPE;
		
		if (fileName != null) {
			int index = fileName.lastIndexOf('.');
			if (index >= 0) {
				return fileName.substring(index+1) + StringDecoder.decode("");
			}
		}
		return StringDecoder.decode("");
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getFileName() {
		return fileName;
	}
	
}
