/*
 * Keeps single-use tokens in a lazily created singleton. createToken hashes the current time
 * together with a SecureRandom long and records the hash with its creation time. useToken accepts
 * a known token only on its first call. Both methods purge entries older than ten minutes, so an
 * expired token is unknown and rejected.
 */
package com.velronia.commons.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton store of single-use tokens that expire after ten minutes.
 */
public class TokenStore {
	
	private static final SecureRandom RANDOM = new SecureRandom();
	private static TokenStore instance = null;
	Hashtable <String,CacheEntry> tokens = new Hashtable <String, CacheEntry> ();

	static class CacheEntry {
		boolean used=false;
		long created = System.currentTimeMillis();
	}

	private TokenStore () {
		
	}
	
	public String createToken () {
		final long t = System.currentTimeMillis();
		final String retVal = HashUtil.hashUtf8(Long.toString(t) + Long.toString(RANDOM.nextLong()));
		CacheEntry ce = new CacheEntry ();
		tokens.put (retVal, ce);
		
		purgeExpired ();
		
		return retVal;
	}
	
	/*Marks a token as used; returns true only on its first use*/
	public synchronized boolean useToken (String token) {
		purgeExpired ();
		CacheEntry ce = tokens.get(token);
		if (ce==null)
			return false;
		if (!ce.used) {
			ce.used=true;
			return true;
		}
		return false;
	}	
	
	public void purgeExpired () {
		Enumeration<String> keys = tokens.keys();
		final long expiry=1000*60*10; //10 minutes;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			CacheEntry ce = tokens.get(key);
			if (ce==null)
				continue;
			// An entry expires once it was created more than 600000 ms (1000*60*10) ago. For
			// example, a token made at t = 0 is removed by a purge at t = 600001, since 0 < 1.
			if (ce.created < System.currentTimeMillis()-expiry){
				tokens.remove(key);
			}
		}
	}
	
	public static TokenStore getInstance () {
		if (instance == null)
			instance = new TokenStore();
		return instance;
	}

}
