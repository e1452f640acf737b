/*
 * Carries one access-log entry: file name, relative and absolute paths, top level folder, a count
 * and a path hash. It builds display paths from those fields.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.Iterator;

public class AccessLogBean {

	public String fileName;
	public String relativePath;
	public String absolutePath;
	public String tlf;
	public int count;
	
	public int pathHash;



	/**
	 * Null fields are replaced with empty strings in the fields themselves. Example: relativePath
	 * "docs" and fileName "a.txt" give "docs" + separator + "a.txt", which is then normalized; if
	 * both are empty the result is the normalized empty path.
	 */
	public String getFullPath() {
		
		if ( relativePath == null ) { relativePath = ""; }
		if ( fileName == null ) { fileName = ""; }
		
		String path;
		if ( relativePath.isEmpty() == false ) {
			path = relativePath;
			if ( fileName.isEmpty() == false) {
				path += (FileUtils.fileSeparator +  fileName);
			}			
		}
		else {
			if ( fileName.isEmpty() == false) {
				path = fileName;
			}
			else {
				path = "";
			}
		}		
		
		return FileUtils.normalizePath(path, false);
	}
	
	/**
	 * Computes the path relative to the user's home folder or to the named top level folder.
	 */
	public void computeRelativePath() {
		// Requires tlf and absolutePath to be set. The absolute path is kept when no user or
		// folder matches.
		relativePath = absolutePath;
		
		if ( tlf.equals("Home") || tlf.equals("SYNAMAN_USER_HOME") ) {
			Iterator<UserHolder>	userIterator = UserManager.getInstance().getUsers().iterator();
			while ( userIterator.hasNext() ) {
				UserHolder userHolder = userIterator.next();
				if ( userHolder.getHomePath() == null || userHolder.getHomePath().trim().length() == 0 ) { 
					continue;
				}
				// Takes the first user whose non-blank home path is a string prefix. Example: home
				// "/home/u1" and absolute "/home/u1/docs/a.txt" give "/docs/a.txt".
				if ( absolutePath.startsWith(userHolder.getHomePath()) ) {
					relativePath = absolutePath.substring(userHolder.getHomePath().length()); 
					break;
				}
			}			
		}
		else {
			FolderHolder fh = UserManager.getInstance().getFolderByName(tlf);
			if ( fh != null ) {
				relativePath = fh.getRelativePath(new File(absolutePath));
			}			
		}		
	}
}
