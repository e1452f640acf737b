package com.velronia.commons.net.mail;

import java.io.File;

/** 
* A simple container for managing a file and its description
* 
*/
public class FileEntry {
	private File file;
	private String description;
	

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	public String getDescription() {
		return description;
	}
	
	public void setFile(File file ){		
		this.file = file;
	}
	
}
