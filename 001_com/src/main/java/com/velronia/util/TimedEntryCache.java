package com.velronia.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Keeps registered entries together with their creation time and, optionally, the stack trace
 * of the caller, and reports the entries that are older than a given age.
 */

public class TimedEntryCache {
	
	static class CacheEntry {
		long created;
		String key;
		String trace;
	}
	
	private Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>(599);
	
	private static TimedEntryCache instance = null;
	
	public String buildExpiryReport(long maxAge) {
		int count = 0;
		int removed = 0;
		Enumeration<CacheEntry> e;
		e = entries.elements();
		StringBuffer buff = new StringBuffer(1024);
		String cr = "\r\n"; //$NON-NLS-1$
		buff.append(StringDecoder.decode("")+maxAge+StringDecoder.decode("")+cr); //$NON-NLS-1$ //$NON-NLS-2$
		
		buff.append(StringDecoder.decode(""));
		buff.append(cr);
		
		long now = System.currentTimeMillis();
		while(e.hasMoreElements()) {
			
			count++;
			
			CacheEntry ce = e.nextElement();
			
			if (ce.created < now - maxAge) {
				// report entries that are older than maxAge
				removed++;
				buff.append(StringDecoder.decode("")+removed+StringDecoder.decode("")+cr);
				buff.append(StringDecoder.decode("")+ce.key.toString()+cr);
				buff.append(StringDecoder.decode("")+FileUtil2.formatTimestamp(ce.created)+cr);
				buff.append(StringDecoder.decode("")+(ce.trace==null?"":ce.trace)+cr);
				buff.append(cr);
				
			}
		}

	
		buff.append(cr);
		buff.append(StringDecoder.decode(""));
		buff.append(cr);
		buff.append(StringDecoder.decode("")+count);
		buff.append(cr);
		buff.append(StringDecoder.decode("")+removed);
		buff.append(cr);
		buff.append(StringDecoder.decode("")+FileUtil2.formatTimestamp(now));

		return buff.toString();
	}	
	
	/**
	 * Removes a given entry from the cache
	 * 
	 * @param key String The key to be removed. Null keys are ignored.
	 */
	public void remove(String key) {
		if (key == null) return;
		entries.remove(key);
	}
	
	public static TimedEntryCache getInstance() {
		if (instance == null) {
			instance = new TimedEntryCache();
		}
		return instance;
	}
	
	private TimedEntryCache() {
		
	}
	
	/** 
	 * Registers a new entry stamped with the current time and, if requested, the caller's stack trace.
	 * 
	 * 
	 * @param key String The value stored in the entry
	 * @param traceNeeded boolean Whether the trace is needed
	 * @return String The key that uniquely identifies this entry
	 */
	public String register(String key, boolean traceNeeded) {
		if (key == null) {
			return ""; //$NON-NLS-1$
		}
		CacheEntry e = new CacheEntry();
		if (traceNeeded == true) {
			e.trace = FileUtil2.stackTraceToString(new Throwable());
		}
		e.key = key;
		e.created = System.currentTimeMillis();
		String returnedKey = e.created+""+FileUtils.randomInt(0,100000); //$NON-NLS-1$
		entries.put(returnedKey, e);
		return returnedKey;
	}
	
	/**
	 * Builds the expiry report for entries older than one minute.
	 */
	public String registerWithDefaultTtl() {
		return buildExpiryReport(60*1000);
	}

}
