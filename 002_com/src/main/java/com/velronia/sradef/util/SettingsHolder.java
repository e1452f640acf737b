/*
 * Keeps one process-wide string: every getInstance caller shares it and reads the last setValue
 * argument, or null before any.
 */
package com.velronia.sradef.util;

/**
 * Singleton
 */
public class SettingsHolder {
	
	private static SettingsHolder instance = null;
	private String value;
	
	private SettingsHolder() {
		
	}
	
	public void setValue(String v) {
		this.value = v;
	}
	
	public String getValue() {
		return value;
	}
	
	public static SettingsHolder getInstance() {
		if (instance == null) {
			instance = new SettingsHolder ();
		}
		return instance;
	}
	
	
}
