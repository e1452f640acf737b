/*
 * File entry returned by FileManService.getFiles. It adds size, modification time, type and image
 * path to the FolderHolder it extends. Apart from getImagePath's fallback, each accessor only
 * reads or writes its field.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

import unnamed.StringDecoder;

public class FileHolder extends FolderHolder implements Serializable {

	/**
	 * The size is kept both as a number and as the display string in size. The two setters do not
	 * keep each other in step.
	 */
	protected long sizeInBytes;
	protected String size;
	protected String modifiedDate;
	protected String fileType;
	protected long modifiedDataAsLong;
	protected String imagePath;
	
	/**
	 * The flag values 1 and 2 are distinct bits. This class only declares them and never reads
	 * them.
	 */
	public static final int FLAG_LOCKED_FILE = 1;
	public static final int FLAG_LOCKED_BY_SOMEONE_ELSE = 2;
	
	
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public long getModifiedDataAsLong() {
		return modifiedDataAsLong;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	
	
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	public void setModifiedDataAsLong(long modifiedDataAsLong) {
		this.modifiedDataAsLong = modifiedDataAsLong;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getModifiedDate() {
		return modifiedDate;
	}
	public String getFileType() {
		return fileType;
	}
	
	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
	
	public String getImagePath() {
		 // A missing image path falls back to a decoded default string, so this getter never
		 // returns null.
		 if (imagePath == null) return StringDecoder.decode("");
		return imagePath;
	}

}
