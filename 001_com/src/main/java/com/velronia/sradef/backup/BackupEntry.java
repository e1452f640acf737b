/*
 * Describes one backup file whose name and time stamp are taken from a file name at construction,
 * or set later through the setters, and orders entries newest first.
 */
package com.velronia.sradef.backup;

import unnamed.StringDecoder;

import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;

/**
 * Represents one backup file, parsed from its file name:
 * the first two tokens form the name, the third one is the time stamp.
 */
public class BackupEntry implements Comparable<BackupEntry> {

	private String	name;
	private long	timestamp;

	/**
	 * Larger time stamps sort first, for example 200 before 100. Equal time stamps also give 1, so
	 * this never returns 0.
	 */
	public int compareTo(BackupEntry o) {
		if ( this.timestamp > o.timestamp ) {
			return -1;
		} else {
			return 1;
		}
	}

	public String getName() {
		return name;
	}

	public static String parseName(String origName) {
		Tokenizer t = new Tokenizer(origName, StringDecoder.decode(""));
		return t.getToken(0) + StringDecoder.decode("") +  t.getToken(1);
	}

	public void setName(String string) {
		name = string;
	}

	public BackupEntry () {}
	
	public String getAgeText() {
		long age = System.currentTimeMillis() - timestamp;
		return FileUtils.formatDuration( age ) + StringDecoder.decode("");
	}

	public static long parseTimestamp(String name) {
		Tokenizer t = new Tokenizer(name, StringDecoder.decode(""));
		// Throws NumberFormatException when the third token is not a whole number, so the
		// constructor fails for such names.
		Long longObject = new Long ( t.getToken(2) );
		return longObject.longValue();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The same raw name is tokenized twice, once for the name and once for the time stamp.
	 */
	public BackupEntry(String name) {
		this.name = parseName(name);
		this.timestamp = parseTimestamp(name);
	}
	
}
