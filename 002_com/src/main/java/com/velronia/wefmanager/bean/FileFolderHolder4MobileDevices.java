/*
 * Carries the name, path and file flag of one mobile listing entry and picks its icon source.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.server2.UserFileManagerServer;

import java.io.File;

import unnamed.StringDecoder;

public class FileFolderHolder4MobileDevices {
	private boolean file;
	private String name;
	private String path;	
	/**
	 * Files get an image path from a new UserFileManagerServer, built from the name alone, not the
	 * path, with the argument 1. Folders get one fixed decoded path.
	 */
	public String getImageSrc() {
		if ( file ) {
			return (new UserFileManagerServer()).getImagePath(new File(name), 1);
		}
		
		return StringDecoder.decode("");
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setFile(boolean file) {
		this.file = file;
	}	
	public String getName() {
		return name;
	}
	public boolean isFile() {
		return file;
	}
}
