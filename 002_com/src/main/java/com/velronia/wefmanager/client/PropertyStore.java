package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Provides a repository for saving values for later use, each key in its own properties file.
 * 
 */
public class PropertyStore {

	private static PropertyStore instance = null;
	
	public static PropertyStore getInstance() {
		if (instance == null) {
			instance = new PropertyStore();
		}
		return instance;
	}
	
	private File getStoreFile(String key, boolean doTemp) {
		return new File(getStorageDir(), key + (doTemp?StringDecoder.decode(""):StringDecoder.decode("")));
	}
	
	private boolean writeProperty(String key, String value, boolean doTemp) {
		
		if (isCurrentValue(key, value, doTemp)) return false; // Don't bother in saving it again
	
		File f = getStoreFile(key, doTemp);
		
		Properties p = new Properties();
		p.put(StringDecoder.decode(""), value);
		try {
			FileOutputStream fos = new FileOutputStream(f);
			p.store(fos, "");
			fos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ f.getAbsolutePath() + StringDecoder.decode("")+e.getMessage());
		}
		return true;
	}
	
	private PropertyStore() {}

	/**
	 * Remove the saved (non-temporary) value of the specified key, if doDelete is true.
	 * @param key is the key to remove
	 * @param doDelete must be true for the removal to happen
	 */
	public void clearProperty(String key, boolean doDelete) {
		if (doDelete) {
			File f = getStoreFile(key, false);
			if (!f.delete()) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+key);
			}
		}
		return;
	}
	
	/**
	 * Returns true if the value is different than the current value
	 * @param key is the key to save
	 * @param value is the value to save
	 * @return true, if the value was written
	 */
	public boolean saveProperty(String key, String value) {
		return writeProperty(key, value, false);
	}
	
	public boolean saveTemporaryProperty(String key, String value) {
		return writeProperty(key, value, true);
	}
	
	private File getStorageDir() {
		File dir = new File(System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
	
	/**
	 * Returns true if the key is already saved and value matches it
	 * @param key is the key to check
	 * @param value is the value to compare with
	 * @return true, if a saved value less than a day old matches the given value
	 */
	public boolean isCurrentValue(String key, String value, boolean doTemp) {
		File f = getStoreFile(key, doTemp);
		if (!f.exists()) return false; // This is not saved
		
		if (!f.exists()) return false; //Oh, the file does not exist 
		if (f.lastModified() <= System.currentTimeMillis() - (24 * 60 * 60 * 1000)) return false; // older than a day, treat as non-existent
		
		try {
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(f);
			p.load(fis);
			fis.close();
			
			if (p.getProperty(StringDecoder.decode("")).equals(value)) return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		
		return false;
	}

	/**
	 * Remove the temp file for the name, if one exists.
	 * @param key is the key whose temporary value is removed
	 */
	public void removeTemporaryProperty(String key) {
		File f = getStoreFile(key, true);
		if (!f.delete()) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+key);
		}
		return;
	}
}
