package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Keeps track of recent ActivityEntries and drops those older than 10 minutes.
 */

public class ActivityLog implements Probe {
	private static String LOCK_NAME = "mymutex";		// Monitor guarding creation of the singleton
	private 	static ActivityLog instance = null;
	private List<ActivityEntry> entries = new Vector<ActivityEntry>(100);
	
	private ActivityLog () {
		HangMonitor.getInstance().addProbe(ActivityLog.this);
	}
	
	/**
	 * Returns all entries, or only those whose detail equals the keyword.
	 * @param keyword
	 * @return
	 */
	public List<ActivityEntry> getEntriesFor (String keyword) {
		if (keyword == null || keyword.length() == 0) {		// Return it all
			return entries;
		}
		
		List<ActivityEntry> matches = new ArrayList<ActivityEntry>(50);
		for (int i = 0; i<entries.size(); i++ ) {
			if (entries.get(i).detail.equals(keyword)) {
				matches.add(entries.get(i));
			}
		}
		
		return matches;
	}
	
	/**
	 * Adds an entry stamped with the current time.
	 * @param source
	 * @param type
	 * @param subject
	 * @param detail
	 * @return the number of entries
	 */
	public int addEntry (String source, String type, String subject, String detail){
		ActivityEntry entry = new ActivityEntry();
		entry.source = source;
		entry.type = type;
		entry.subject = subject;
		entry.detail = detail;
		entry.timestamp = System.currentTimeMillis();
		entries.add(entry);
		return entries.size();		// Return the number of entries
	}
	
	
	class ActivityEntry {
		public long	 	timestamp;
		public String	source;
		public String type;
		public String 	subject;
		public String	detail;
		
		public String getAge(){
			return FileUtil2.formatDuration(System.currentTimeMillis() - timestamp);
		}
		
		public String getTimestampText(){
			return FileUtil2.formatDateTime(timestamp);
		}
	}

	
	
	public static ActivityLog getInstance() {
		synchronized (LOCK_NAME) {
			if (instance == null) {
				instance = new ActivityLog();
			}
			return instance;
		}
	}
	
	/**
	 * "Probe" Interface.
	 * Drops entries older than 10 minutes unless shutting down.
	 */
	@Override
	public void runCheck(boolean shutdown) {
		if (shutdown) {			// Nothing to shut here 
			return;
		}
		
		purgeOldEntries();
	}

	/**
	 * Replaces the entry list with a new one holding only entries newer than 10 minutes.
	 */
	private void purgeOldEntries() {
		List<ActivityEntry> nue = new Vector<ActivityEntry>(300);
		long desiredTime = System.currentTimeMillis() - (10 * 60000L);		// delete all entries before this 
		for (int i = 0; i<entries.size(); i++) {
			if (entries.get(i).timestamp > desiredTime) {
				nue.add(entries.get(i));
			}
		}
		entries.clear();
		entries = nue;
	}

	@Override
	public String getName() {
		return StringDecoder.decode("");
	}
}
