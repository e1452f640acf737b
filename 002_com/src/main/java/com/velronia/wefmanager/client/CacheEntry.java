/*
 * Records a local file's size and last-modified time with the account, server and remote path it
 * belongs to, stored as a Properties file beside that file. save writes these values, optionally
 * reading size and time from the file first; load reads them back.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class CacheEntry {

	long lastModified = 0, size = 0;
	File file;
	String account, server, remotePath;
	
	/**
	 * Sets file first because getCacheFile derives the record's path from it; returns false when
	 * no record exists or reading fails.
	 */
	boolean load(File file)
	{
		Properties properties;
		this.file = file;
		File cacheFile = getCacheFile();
		if (!cacheFile.exists()) return false;
		
		try {
			FileInputStream in = new FileInputStream(cacheFile);
			properties = new Properties();
			properties.load(in);
			size = Long.parseLong(properties.getProperty("", ""));
			lastModified = Long.parseLong(properties.getProperty("", ""));
			account = properties.getProperty(unnamed.M.B(""));
			server  = properties.getProperty("");
			remotePath = properties.getProperty("");
			return true;
		} catch (IOException e) {
		    	LoggingFW.log(40000, this, unnamed.M.B("") + cacheFile.getAbsolutePath() + unnamed.M.B("") + e.getMessage());
		    	return false;
		}
	}

	private File getCacheFile() {
		// The recorded values are stored in a file next to the tracked file.
		File cacheFile = new File(file.getAbsolutePath() + unnamed.M.B(""));
		
		return cacheFile;
	}

	void save(File file, boolean updateStats) {
		
		// When updateStats is false, the stored size and time are written as they are, and the
		// record goes beside the previously stored file rather than the argument.
		if (updateStats) {
			size = file.length();
			lastModified = file.lastModified();
			this.file = file;
		}

		Properties properties = new Properties();
		properties.put("", "" + size);
		properties.put("", "" + lastModified);
		properties.put(unnamed.M.B(""), account);
		properties.put("", server);
		properties.put("", remotePath);
		
		File cacheFile = getCacheFile();
		
		try {
			FileOutputStream out = new FileOutputStream(cacheFile);
			properties.store(out, "");
			out.close();
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + cacheFile.getAbsolutePath() + unnamed.M.B("") + e.getMessage());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheEntry)) return false;
		// The three values are joined without separators, so account "ab" with server "c" equals
		// account "a" with server "bc".
		String key = "" + account + server + remotePath;
		String objkey = "" + ((CacheEntry)obj).account + ((CacheEntry)obj).server +  ((CacheEntry)obj).remotePath;
		return key.equals(objkey);
	}
}
