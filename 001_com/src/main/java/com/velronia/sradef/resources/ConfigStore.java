package com.velronia.sradef.resources;

import com.velronia.config.ProcessingException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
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

		if ( contentFile != null && contentFile.exists() ) {
			try {
				return FileUtils.readText(contentFile);
			} catch (IOException e) {
				Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
			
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
		if ( name == null )
			return( StringDecoder.decode("") + Updater.getCurrent().getDirectory());
		return name;
	}
	

	private static final Object LOCK = "";
	public void load(File cFile, String cURL, File sFile, String sURL) {

		this.contentFile = cFile;
		this.secondaryFile = sFile;

		if ( cFile.exists() && sFile.exists() )
			return;

		
		try {
			// Read & save the first file
			String r = FileUtils.fetchText(cURL, 5000);
			FileUtils.writeText(cFile, r);
			
			// Read & save the second file
			r = FileUtils.fetchText(sURL, 5000);
			FileUtils.writeText(sFile, r);			
			
		} catch ( ProcessingException ex ) {
			Logger2.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		} catch ( Throwable t ) {
			Logger2.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
	
	
	public String readSecondaryFile() {
		if ( secondaryFile != null && secondaryFile.exists() ) {
			try {
				return FileUtils.readText(secondaryFile);
			} catch (IOException e) {
				Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		return "";
	}
}
