/*
 * Lazily created single holder for the configuration file location, which starts as a file inside
 * a relative config directory and can be replaced at any time through setLocation.
 */
package com.velronia.sradef.resources;

import java.io.File;

import strings.StringDecoder;

/**
 * 
 * The location for the configuration file. 
 */
public class ConfigLocation {
	private static ConfigLocation instance = null;
	private File location = new File("config", StringDecoder.decode(""));

	public File getLocation() {
		return location;
	}


	private ConfigLocation() {
	}

	public boolean locationExists() {
		return location.exists();
	}
	
	public void setLocation(File value) {
		location = value;
	}

	public static ConfigLocation getInstance() {
		if ( instance == null ) {
			instance = new ConfigLocation();
		}
		return instance;
	}
}
