package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class VersionedFile implements Serializable {
    
	private String  lastModified;
	
	private String size;
	
	private int    versionNumber;

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param versionNumber the versionNumber to set
	 */
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * Constructor
	 * @param versionNumber version number of the file
	 * @param lastModified  last modification time
	 * @param size          size of the file
	 */
	public VersionedFile(int versionNumber, String lastModified, String size) {
		this.lastModified=lastModified;
		this.size=size;
		this.versionNumber=versionNumber;
	}

	public VersionedFile() {
		versionNumber=0;
	}
	
	
	/**
	 * @param size the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * @return the versionNumber
	 */
	public int getVersionNumber() {
		return versionNumber;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * @return the lastModified
	 */
	public String getLastModified() {
		return lastModified;
	}
}
