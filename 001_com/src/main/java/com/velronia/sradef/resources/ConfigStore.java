/*
 * Holds two configuration files shared through one lazily created instance. load must run first:
 * it records both files and, unless both already exist, fetches each from its URL and writes it
 * locally. readConfig and readSecondaryFile then return the file text. When a file is absent or
 * unreadable, they fall back to built-in text or an empty string.
 */
package com.velronia.sradef.resources;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.Updater;

import java.io.File;
import java.io.IOException;

import strings.StringDecoder;

/**
 * 
 * Stores configuration content kept in two local files. When either
 * file is missing on load, both are downloaded from the given URLs.
 */
public class ConfigStore {
	private String name = null;

	
	/**
	 * The two files holding the downloaded content.
	 */
	private File						contentFile;
	private File						secondaryFile;
	
	// Singleton
	private static ConfigStore instance = null;


	public String readConfig() {

		// Before load has run contentFile is null, so the built-in text below is returned; a read
		// error also falls through to it after logging.
		if ( contentFile != null && contentFile.exists() ) {
			try {
				return FileUtil2.readFileToString(contentFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
			
		// Fallback content assembled from fixed decoded pieces around LOCK; used whenever the
		// content file cannot be read.
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(LOCK);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));  

		return sb.toString();		
	}
	
	/**
	 * Sets the name for this configuration
	 */
	public void setName(String n) {
		name = n;
	}

	private ConfigStore() {
	}
	
	public static ConfigStore getInstance() {
		if ( instance == null ) {
			instance = new ConfigStore();
		}
		return instance;
	}
	
	/**
	 * Returns the name of the configuration
	 */
	public String getName() {
		// Without an explicit name, the name is built from the current Updater's directory on each
		// call, so it follows that directory if it changes.
		if ( name == null )
			return( StringDecoder.decode("") + Updater.getCurrent().getDirectory());
		return name;
	}
	

	private static final Object LOCK = "";
	public void load(File cFile, String cURL, File sFile, String sURL) {

		this.contentFile = cFile;
		this.secondaryFile = sFile;

		// Both files must exist to skip the download; if only one is missing, both are fetched
		// again and overwritten.
		if ( cFile.exists() && sFile.exists() )
			return;

		
		try {
			// Read & save the first file
			String r = FileUtil2.fetchUrl(cURL, 5000);
			FileUtil2.writeText(cFile, r);
			
			// Read & save the second file
			r = FileUtil2.fetchUrl(sURL, 5000);
			FileUtil2.writeText(sFile, r);			
			
		} catch ( VelroniaException ex ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		} catch ( Throwable t ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
	
	
	public String readSecondaryFile() {
		if ( secondaryFile != null && secondaryFile.exists() ) {
			try {
				return FileUtil2.readFileToString(secondaryFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		// Empty string when load has not run, the file is missing or it could not be read.
		return "";
	}
}
