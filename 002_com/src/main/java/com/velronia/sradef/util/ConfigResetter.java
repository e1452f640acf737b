/*
 * Implements isActive as an action: it blanks two config values, saves the config, and reports
 * whether all of that succeeded.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Clears configuration values and saves the config
 */
public class ConfigResetter implements Activatable {

	@Override
	public boolean isActive() {
		try {
			AppConfig.getInstance().setConfigValue("", "");
			AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "");
			
			// The save runs only after both values were accepted, so a rejected value skips it and
			// yields false.
			AppConfig.getInstance().saveConfig();
			return true;
		} 
		catch (InvalidInputException e) {
			return false;
		}		
	}
}
