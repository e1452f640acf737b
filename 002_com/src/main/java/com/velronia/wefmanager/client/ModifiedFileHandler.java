package com.velronia.wefmanager.client;

import java.io.File;

/**
 * Defines what a modified file handler should support 
 *  
 */
public interface ModifiedFileHandler {
	
	public static final int MODE_READ = 1;
	public static final int MODE_WRITE = 2;
	public static final int MODE_DELETE = 4;
	public static final int MODE_NONE = 0;
	public static final int MODE_RENAME = 3;
	
	/**
	 * Uploads a modified file 
	 * @param theFile is the file to be uploaded
	 * @return true, if successful. false otherwise
	 */
	public boolean uploadModifiedFile(File theFile, String userName, String sessionID, final String publicId);
	
	public void handleModificationError(File theFile, int mode, String fileName);
}
