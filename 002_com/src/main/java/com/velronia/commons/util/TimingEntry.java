package com.velronia.commons.util;

import unnamed.StringDecoder;

// Comparable so that entries can be sorted by elapsed time

class TimingEntry implements Comparable<TimingEntry> {

	long startTime;
	long endTime;
	String label;

	final PerformanceTracker tracker;

	TimingEntry(PerformanceTracker pt, long lastMark, String label) {
		this.tracker = pt;
		this.label = label;
		this.endTime = System.currentTimeMillis();
		this.startTime = lastMark;
	}

	long getElapsed() {
		return this.endTime - this.startTime;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + FileUtils.padLeft(getElapsed() + "", 6, ' ') + StringDecoder.decode("") + label;
	}

	/*
	 * Higher values come on top and smaller values come at the bottom
	 */
	@Override
	public int compareTo(TimingEntry that) {
		// Opposite to lowest out first.
		return Long.compare(that.getElapsed(), this.getElapsed());
	}
}
