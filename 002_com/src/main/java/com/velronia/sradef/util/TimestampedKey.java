/*
 * Parses keys split by a decoded delimiter whose third token is a timestamp, keeping the first two
 * tokens as the normalized key. Ordering sorts newer timestamps first.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;

import unnamed.StringDecoder;

public class TimestampedKey implements Comparable<TimestampedKey>{

	public static long parseTimestamp( String key ) {
		Tokenizer t = new Tokenizer( key, StringDecoder.decode("") );
		// Token 2 must parse as a long, otherwise NumberFormatException is thrown.
		return new Long( t.getToken( 2 ) );
	}
	
	private long timestamp;
	private String key;

	public void setKey(String key) {
		this.key = key;
	}
	public TimestampedKey( String key ) {
		this.key = normalizeKey( key );
		this.timestamp = parseTimestamp( key );
	}
	
	public String getKey() {
		return key;
	}
	
	public TimestampedKey( ) {}

	@Override
	public int compareTo(TimestampedKey o) {
		// Newer sorts first, so a timestamp of 2000 comes before 1000; equal timestamps return 1,
		// never 0.
		if ( timestamp > o.timestamp ) {
			return -1;
		}
		return 1;
	}
	
	public String getAge() {
		// Elapsed time from the stored timestamp to now, formatted, with a decoded suffix
		// appended.
		return FileUtil2.formatElapsedTime( System.currentTimeMillis() - timestamp) + StringDecoder.decode("");
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getTimestamp() {
		return timestamp;
	}
	
	public static String normalizeKey( String key ) {
		Tokenizer t = new Tokenizer( key, StringDecoder.decode("") );
		return t.getToken( 0 ) + StringDecoder.decode("") + t.getToken( 1 );
	}
}
