/*
 * Describes one quick-share folder. The constructor requires an existing directory that has a
 * LinkRegistry entry under its name. It copies creator and expiration from that entry and totals
 * file count and size from the folder listing.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.util.LinkRegistry;

import java.io.File;

import unnamed.StringDecoder;

public class QuickShareBean {

	private static final String IMPORT_ICON = "glyphicon glyphicon-import";
	private static final String EXPORT_ICON = "glyphicon glyphicon-export";
	
	/**
	 * Holds the folder name, which is also the LinkRegistry lookup key; getIcon and getDirection
	 * branch on its prefix.
	 */
	public String key; 
	public String diskUsage; 
	public String expirationDate; 
	public String creator;
	public int numFiles;
	
	public QuickShareBean(File file) throws InvalidInputException {
		
		if ( file == null || file.exists() == false ) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		
		if ( file.isDirectory() == false ) {
			throw new InvalidInputException(StringDecoder.decode("") + file.getAbsolutePath());			
		} 
		
		QuickShareEntry entry = LinkRegistry.getInstance().getEntry(file.getName()); 
		if ( entry == null ) {
			throw new InvalidInputException(StringDecoder.decode("") + file.getName());
		} 
		
		
		creator = entry.getCreator(); 
		expirationDate = entry.getExpirationDate(); 

		// The number of files should be one minus the actual files found
		File[] files = file.listFiles(); 
		// If listFiles returns null, numFiles stays 0 and diskUsage stays null.
		if ( files != null ) {
			// A listing of 5 entries gives 4; the size sum below skips only the entry named
			// syn_QSmeta.txt.
			numFiles = files.length - 1;
			
			long folderSize = 0;
			for ( File f: files ) {
				if (f.getName().equals("syn_QSmeta.txt") == false) {
					folderSize += f.length(); 	
				}
			}
			
			diskUsage = FileUtil2.formatSize(folderSize);
		}  
		
		key = file.getName(); 
	}

	
	public String getIcon() {
		if ( key.startsWith("") ) {
			return EXPORT_ICON;
		}
		return IMPORT_ICON;
	}
	
	public String getDirection() {
		if ( key.startsWith("") ) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}
	
}
