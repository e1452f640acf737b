package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.StringDecoder;

/**
 * <p>Reads a file into memory so that you do
 * not have to re-read it multiple times.
 * 
 * <p>Extenders must implement the {@link #getFile()}
 */
public abstract class CachedFileList {
	protected boolean createIfMissing;
	protected long lastLoadTime;
	protected boolean uniqueEntries;
	protected Collection<String> entries;
	protected boolean caseSensitive;
	
	protected boolean reloadIfStale() {
		File file;
		
		file = getFile();
		if (file.exists()) {
			if (file.lastModified() > lastLoadTime) {
				load();
				return true;
			}
			return false;
		}
		load();
		return true;
	}
	
	protected void load() {
		Collection<String> tempEntries;
		File file;
		
		file = getFile();
		
		if (!file.exists() && createIfMissing) {
			writeFile(file);
		}
		if (!file.exists()) {
			if (entries == null) {
				entries = new ArrayList<String>();
				onLoaded();
				lastLoadTime = 0;   
			}
			return;
		}
		
		if (uniqueEntries) {
			tempEntries = new HashSet<String>();
		}
		else {
			tempEntries = new ArrayList<String>();
		}
		
		FileUtil2.loadLines((Collection)tempEntries, file, caseSensitive == false);
		entries = tempEntries;
		onLoaded();
		lastLoadTime = System.currentTimeMillis();
	}
	
	public boolean contains(String entry) {
		if (entries == null) {
			return false;
		}
		if (caseSensitive == false) {
			entry = entry.toLowerCase();
		}
		return entries.contains(entry);
	}
	
	protected abstract File getFile();
	
	
	/**
	 * <p>Called if the file does not exist. This method
	 * writes the seed content and footer to the file.
	 * 
	 */
	protected void writeFile(File file) {
		LineNumberReader lineReader;
		String line;
		StringBuffer sb;
		String content;
		
		try {
			content = getSeedContent();
			lineReader = new LineNumberReader(new StringReader(content));
			sb = new StringBuffer();
			while ((line = lineReader.readLine()) != null) {
				sb.append(StringDecoder.decode("")).append(line).append(FileUtil2.LINE_SEPARATOR);
			}
			
			sb.append(FileUtil2.LINE_SEPARATOR);
			sb.append(getFooter()).append(FileUtil2.LINE_SEPARATOR);
			FileUtil2.writeText(file, sb.toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(file).append(
				StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	
	/**
	 * <p>Returns a copy of the entries, optionally sorted.
	 */
	public List<String> getEntries(boolean sort) {
		List<String> a;
		
		a = new ArrayList<String>();
		if (entries != null) {
			a.addAll(entries);
		}
		if (sort) {
			Collections.sort(a);
		}
		return a;
	}
	
	/**
	 * <p>Override this method if you do want to append a special footer
	 * to the file. This method is only called if the file does not exist.
	 */
	protected String getFooter() {
		return "";
	}
	
	public CachedFileList(boolean uniqueEntries, boolean caseSensitive, boolean createIfMissing) {
		this.uniqueEntries = uniqueEntries;
		this.caseSensitive = caseSensitive;
		this.createIfMissing = createIfMissing;
		load();
	}
	
	
	/**
	 * <p>Called when the file is loaded.
	 * 
	 */
	protected void onLoaded() {
		
	}
	

	
	/**
	 * <p>Returns the content written line by line when the file is created.
	 * Override this method to supply different content.
	 */
	protected String getSeedContent() {
		return StringDecoder.decode("");
	}
	
}
