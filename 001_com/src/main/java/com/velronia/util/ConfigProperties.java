/*
 * Builds a java.util.Properties table from the lines of a cached file list. The constructor loads
 * it once. Each lookup first calls reloadIfStale and rebuilds the table when that returns true.
 * The lines are joined with FileUtil2.LINE_SEPARATOR and parsed by Properties.load, so the
 * standard properties syntax applies.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import unnamed.StringDecoder;

public abstract class ConfigProperties extends CachedFileList {
	/**
	 * Stays null until a reload finds entries; until then findProperty returns null for every key.
	 */
	protected Properties properties;

	public ConfigProperties(boolean resolve, boolean monitorFolders) {
		super(resolve, true, monitorFolders);
		reload();
	}

	public String getProperty(String key, String defaultValue) {
		String answer = findProperty(key);
		if (answer == null) {
			return defaultValue;
		} else {
			return answer;
		}
	}

	public String findProperty(String key) {
		if (reloadIfStale()) {
			reload();
		}
		return properties != null ? properties.getProperty(key) : null;
	}

	/**
	 * A null entries list returns early and keeps the previous table. Otherwise the table is
	 * replaced before parsing, and an IOException is logged with the file name while the new table
	 * keeps whatever load stored before failing.
	 */
	private void reload() {
		if (entries == null) {
			return;
		}
		properties = new Properties();
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iterator = entries.iterator();
		while (iterator.hasNext()) {
			String line = (String) iterator.next();
			buffer.append(line).append(FileUtil2.LINE_SEPARATOR);
		}
		try {
			properties.load(FileUtil2.stringToStream(buffer.toString()));
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(getFile()).toString());
		}
	}
}
