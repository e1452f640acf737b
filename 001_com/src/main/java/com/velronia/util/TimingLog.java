package com.velronia.util;

import com.velronia.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the time taken by various steps of the process. By scattering calls to {@link TimingLog#mark(String)} and calling {@link TimingLog#report()} the
 * time between the marks is logged.
 * 
 */
public class TimingLog {

	private List<TimingEntry> entries = new ArrayList<TimingEntry>();

	private long lastMark;
	private final static String TRACKER_NAME = "PerformanceTracker";

	private String label;

	/**
	 * Records an entry with the time elapsed since the previous mark
	 *
	 * @param name
	 */
	public void mark(String name) {
		entries.add(new TimingEntry(this, lastMark, name));
		lastMark = System.currentTimeMillis();
	}

	/**
	 * Returns list of all entries in this log
	 *
	 * @return List<String>
	 */
	public List<String> getEntries() {
		List<String> others = new ArrayList<String>();
		Iterator<TimingEntry> it = entries.iterator();
		while (it.hasNext()) {
			TimingEntry te = it.next();
			others.add(te.toString());
		}
		return others;
	}

	/**
	 * Returns list of all entries in descending order of time taken.
	 *
	 * @return List<String>
	 */
	public List<String> getSortedEntries() {
		List<TimingEntry> l = new ArrayList<TimingEntry>();
		l.addAll(entries);
		Collections.sort(l); // Sort by elapsed time, descending order
		List<String> others = new ArrayList<String>();

		Iterator<TimingEntry> it = l.iterator();
		while (it.hasNext()) {
			TimingEntry te = it.next();
			others.add(te.toString());
		}
		return others;
	}

	/**
	 * Generates and logs performance numbers for comparison and analysis
	 */
	public void report() {
		Logger2.log(10000, TRACKER_NAME, StringDecoder.decode("") + label + StringDecoder.decode(""));
		try {

			// sort in order of value
			List<String> l = getSortedEntries();
			Iterator<String> it = l.iterator();
			while (it.hasNext()) {
				String te = it.next();
				Logger2.log(10000, TRACKER_NAME, te);
			}

		} catch (Throwable e) {
			Logger2.log(40000, TRACKER_NAME, StringDecoder.decode("") + e.getMessage());
		}
		Logger2.log(10000, TRACKER_NAME, StringDecoder.decode("") + label + StringDecoder.decode(""));
	}

	/**
	 * Constructor
	 *
	 */
	public TimingLog(String label) {
		lastMark = System.currentTimeMillis();
		this.label = label;
	}

}
