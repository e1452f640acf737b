package com.velronia.commons.util;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * An instance of this class can be used to track resource leaks.<br/><br/>
 *
 * Register a resource when opening it and untrack it once closed. When
 * requested, this class will produce a report of resources that were
 * tracked and not untracked.<br/><br/>
 *
 * This class can also record a call stack, which gives an idea which section of
 * code opened the resource.
 */
public class LeakTracker {

	/** A random number up to this value will be appended to the key. */
	private static final int RANDOM_RANGE = 100000;

	/** One minute - default report age */
	private static final int ONE_MINUTE = 60 * 1000;
	private Hashtable<String,CacheEntry> entries = new Hashtable<String,CacheEntry>(599);

	/** Singleton instance */
	private static LeakTracker instance = null;

	/** Control  from accidental instantiation. Always use the {@link #getInstance()} method  */
	private LeakTracker() {
	}

	/** The actual key is the time when this entry was created (in milliseconds)
	 * followed by a random number up to {@link #RANDOM_RANGE}.<br/>
	 * It is the responsibility of the caller to store this value in a retrievable
	 * location<br/><br/>
	 * Note: if a null value is passed for the key, nothing will be tracked and an empty string returned.<br/>
	 *
	 * @param key a value that describes this resource. It is stored with the entry;
	 *        use the return value, which is the actual key used, to untrack it
	 * @param useStackTrace pass in true to record a call stack. A new instance of
	 *        {@link Throwable} will be used.
	 * @return the actual key used. Pass this back to {@link #untrack(String)}
	 *         method in order to stop tracking this resource.
	 */
	public String track (final String key, final boolean useStackTrace) {
		if (key == null)
			return "";
		
		CacheEntry entry = new CacheEntry();
		if (useStackTrace)
			entry.stackTrace = FileUtil2.stackTraceToString (new Throwable());
		entry.key = key;
		entry.createdAt = System.currentTimeMillis();
		String k = entry.createdAt + "" + FileUtil2.randomIntInRange (0, LeakTracker.RANDOM_RANGE);
		entries.put (k, entry);
		return k;
	}

	/** Instance method */
	public static LeakTracker getInstance() {
		if (instance == null)
			instance = new LeakTracker();
		return instance;
	}

	/** Stop tracking this resource.
	 * @param key The key returned by {@link #track(String, boolean)}<br/>
	 * If there is no such element, nothing will be removed<br/>
	 * If you pass in a null value, nothing will be removed and no error will be generated.
	 */
	public void untrack (final String key) {
		if (key == null)
			return;
		entries.remove(key);
	}
	
	/** Calls {@link #buildReport(long)} passing in {@link #ONE_MINUTE}
	 * @return a report listing details of elements that have
	 * not been removed for more than one minute. Entries are stored in a Hashtable,
	 * so the listing does not come in the order in which they were inserted.
	 */
	public String dumpReport() {
		return buildReport (ONE_MINUTE);
	}
	
	/** Build and return a report that lists all resources that were tracked more than the given time ago
	 * and not untracked
	 *
	 * @param maxAgeInMillis entries tracked earlier than this many milliseconds ago are reported
	 * @return string that lists these resources
	 */
	public String buildReport(long maxAgeInMillis) {
		final int SIZE_BUFFER = 1024;
		
		final StringBuffer sb = new StringBuffer (SIZE_BUFFER);

		int leakCount = 0;
		int totalCount = 0;
		Enumeration es = entries.elements();
		String doubleCRLF = "\r\n";
		sb.append (StringDecoder.decode("")).append (maxAgeInMillis).append (StringDecoder.decode("")).append (doubleCRLF);
		sb.append (StringDecoder.decode("")).append (doubleCRLF);
		long now = System.currentTimeMillis();
		while (es.hasMoreElements()) {
			totalCount++;
			CacheEntry ce = (CacheEntry)es.nextElement();
			if (ce.createdAt < now - maxAgeInMillis) {
				leakCount++;
				sb.append (StringDecoder.decode("")).append (leakCount). append (StringDecoder.decode("")) .append (doubleCRLF);
				sb.append (StringDecoder.decode("")).append (ce.key.toString()).append (doubleCRLF);
				sb.append (StringDecoder.decode("")).append (FileUtil2.formatTimestamp (ce.createdAt)).append (doubleCRLF);
				sb.append (StringDecoder.decode("")).append (ce.stackTrace == null ? "" : ce.stackTrace).append (doubleCRLF);
				sb.append (doubleCRLF );
			}
		}
		sb.append (doubleCRLF);
		sb.append (StringDecoder.decode(""));
		sb.append (doubleCRLF).append (StringDecoder.decode("")).append(totalCount);
		sb.append (doubleCRLF).append (StringDecoder.decode("")).append (leakCount);
		sb.append (doubleCRLF).append (StringDecoder.decode("")).append (FileUtil2.formatTimestamp (now));
		return sb.toString();
	}  

	/** Internal class holding the key, creation time and optional call stack of a tracked resource */
	private static class CacheEntry {
		private long createdAt;
		private String stackTrace;
		private String key;
	}
}
