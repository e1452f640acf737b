/*
 * Measures the time between successive mark calls and logs the intervals, slowest first. Each
 * TimingEntry spans from the previous mark, or from construction, to the moment mark is called.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PerformanceTracker {

	private String name;
	private List<TimingEntry> entries;
	private long lastTime;
	private static final String LOGGER_NAME = "PerformanceTracker";

	public PerformanceTracker(String name) {
		this.entries = new ArrayList<TimingEntry>();
		this.lastTime = System.currentTimeMillis();
		this.name = name;
	}

	public List<String> getEntries() {
		List<String> list = new ArrayList<String>();
		for (TimingEntry e : entries) {
			list.add(e.toString());
		}
		return list;
	}

	public List<String> getSortedEntries() {
		List<TimingEntry> list = new ArrayList<TimingEntry>();
		list.addAll(entries);
		// Sorting a copy leaves the recording order in entries untouched for getEntries.
		Collections.sort(list);
		List<String> sortedEntries = new ArrayList<String>();
		for (TimingEntry e : list) {
			sortedEntries.add(e.toString());
		}
		return sortedEntries;
	}

	public void mark(String label) {
		// The entry is created before lastTime moves, so it covers the gap since the last mark:
		// built at 1000 ms and marked at 1250, the entry records 250 and the next one starts at
		// 1250.
		this.entries.add(new TimingEntry(this, this.lastTime, label));
		this.lastTime = System.currentTimeMillis();
	}

	public void report() {
		LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + name + StringDecoder.decode(""));
		try {
			List<String> list = getSortedEntries();
			for (String entry : list) {
				LoggingFW.log(10000, LOGGER_NAME, entry);
			}

		} catch (Throwable ignore) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + ignore.getMessage());
		}

		LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode("") + name + StringDecoder.decode(""));
	}

}
