/*
 * Carries the details of one file access in public fields and derives log-ready values from them.
 * These are the type code, the folder and name of the source and target, and the location, each
 * falling back to "-" when unknown.
 */
package com.velronia.commons.fileaccess;

import java.io.File;

public class FileAccessRecord {
	
	public static final int FILE_TYPE =0;
	public static final int FOLDER_TYPE = 1;
	public static final int UNKNOWN_TYPE =2;
		
	public File sourceFile;
	public File targetFile;
	public FileAccessEvent event;
	public String userName;
	public String sessionId;
	public String clientAddress;
	public String extraInfo;
	public String location;
	public String formatVersion = "1";
	public int typeOverride = UNKNOWN_TYPE;
	
	public String getTypeCode() {
		// An override other than UNKNOWN_TYPE wins, so an override of 1 gives "1". Otherwise an
		// existing regular file gives "0", and any other target, a missing path included, gives
		// "1".
		if (typeOverride!=UNKNOWN_TYPE) return "" + typeOverride;
		else if (targetFile != null) {
			if (targetFile.isFile()) return ""+FILE_TYPE;
			else return "" + FOLDER_TYPE; 
		}
		return "-";
	}

	public String getTargetFolder() {
		return folderOf(targetFile);
	}

	public FileAccessRecord(File sourceFile, File targetFile, FileAccessEvent event, String userName, String sessionId, String clientAddress, String extraInfo, String location){
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.event = event;
		this.userName = userName;
		this.sessionId = sessionId;
		this.clientAddress = clientAddress;
		this.extraInfo = extraInfo;
		this.location = location;
	}
	
	private String folderOf( File f){
		if (f == null) return "-" ;
		// A directory is its own folder; for anything else, the parent's absolute path is used.
		if ( f.isDirectory()) return f.getAbsolutePath();
		return f.getParentFile().getAbsolutePath();
	}

	public String getSourceName() {
		return nameOf(sourceFile);
	}
	

	public String getLocation() {
		if ( location == null) return "-";
		else if (location.equals("SYNAMAN_USER_HOME")) return "Home";
		return location;
	}

	private String nameOf( File f){
		if (f == null) return "-" ;
		// Directories have no name here, so they are logged as "-".
		if ( f.isDirectory()) return "-";
		return f.getName();
	}

	public String getSourceFolder() {
		return folderOf(sourceFile);
	}
	
	public String getTargetName() {
		return nameOf(targetFile);
	}
	
}
