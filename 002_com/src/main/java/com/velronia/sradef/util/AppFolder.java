/*
 * Finds the configuration folder. It first tries a path built from one system property plus two
 * fixed segments, with an extra suffix on Unix, and returns it if it exists. Otherwise it reads a
 * second system property, which defaults to an AppConfig setting, and returns that folder or its
 * Unix-suffixed variant if either exists.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.OperatingSystem;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Utility to find out the location where the configuration files are stored 
 */
public class AppFolder {

	public static File getFolder () {

		File configDir = null;

		// First try the directory derived from a system property, then the directory named by a second system property or the settings
		String propertyPath = System.getProperty (StringDecoder.decode (""));
		if (propertyPath != null) {
			propertyPath += FileUtil2.SEPARATOR + StringDecoder.decode ("") + FileUtil2.SEPARATOR + StringDecoder.decode ("");
			if (OperatingSystem.isUnix ()) {
				propertyPath += StringDecoder.decode ("");
			}
			configDir = new File (propertyPath); 
			if(configDir.exists ()) {
				return configDir;
			}
		}

		String osenvPath = System.getProperty (StringDecoder.decode (""), AppConfig.getInstance ().getStringValue (StringDecoder.decode ("")));
		if (osenvPath != null && osenvPath.isEmpty () == false) {
			File envDir = new File (osenvPath);  
			if(envDir.exists ()) {
				return envDir;
			}
			
			if (OperatingSystem.isUnix ()) {
				envDir = new File (osenvPath + StringDecoder.decode ("")); 
				if(envDir.exists ()) {
					return envDir;
				}
			}
			// A second path that is set but leads to no existing folder gives null.
			return null;
		}

		// Reached only without a usable second path. The result is null when the first property is
		// unset; otherwise it is the first candidate, which then does not exist.
		return configDir;
		
		
	}

}
