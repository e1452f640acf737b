/*
 * Maps caller-chosen ids to temporary files that are built up by appending chunks, each with a
 * remembered name, shared through a lazily created singleton. appendBytes creates the entry and
 * its temp file on the first chunk for an id and appends to it on later calls. getFile and
 * getEntryName look the entry up, and deleteFile removes both the file and the entry.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class TempFileCache {

	private static TempFileCache instance = null;
	private Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();

	private TempFileCache() {
		super();
	}

	/**
	 * Returns null and logs at 30000 for an unknown id.
	 */
	public File getFile(String id) {
		CacheEntry ce = entries.get(id);
		if (ce == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + id);
			return null;
		} else {
			return ce.file;
		}
	}

	/**
	 * An unknown id is only logged. For a known id the result of File.delete is not checked, and
	 * the entry is removed either way.
	 */
	public void deleteFile(String id) {
		CacheEntry ce = entries.get(id);
		if (ce == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		} else {
			ce.file.delete();
			entries.remove(id);
		}
	}

	public static TempFileCache getInstance() {
		if (instance == null) {
			instance = new TempFileCache();
		}
		return instance;
	}

	public String getEntryName(String id) {
		CacheEntry ce = entries.get(id);
		if (ce == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + id);
			return null;
		} else {
			return ce.name;
		}
	}

	/**
	 * The name comes from fileName only when the id is new; later calls keep the first name. Each
	 * call opens the file in append mode and writes the entire buffer array.
	 */
	public File appendBytes(String id, int len, int bufferSize, byte[] buffer, String fileName) {
		CacheEntry ce = entries.get(id);

		if (ce == null) {
			ce = new CacheEntry() {
				{
					name = fileName;
				}
			};
			entries.put(id, ce);
		}

		try {
			FileOutputStream fos = new FileOutputStream(ce.file, true);
			fos.write(buffer);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// A write failure is logged at 40000 and the file is still returned, so it may hold
			// only part of the data.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ce.file + StringDecoder.decode("") + e.getMessage());
		}
		return ce.file;
	}

	private static class CacheEntry {
		String name;
		/**
		 * Each new CacheEntry gets its own temp file from TempFileManager when it is constructed,
		 * before the instance initializer in appendBytes sets its name.
		 */
		File file = TempFileManager.getInstance().newTempFile(StringDecoder.decode(""));
	}

}
