package com.velronia.util;

/**
 * TimingEntry records time between two points in the program. It is created by {@link TimingLog#mark(String)}
 *
 * 
 */
class TimingEntry implements Comparable<TimingEntry> {

	long startTime;
	long endTime;
	final TimingLog owner;

	String label;

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(TimingEntry arg0) {
		return Long.compare(arg0.getElapsed(), getElapsed()); // Sort through descending order
	}

	/**
	 * Returns elapsed time
	 *
	 * @return long
	 */
	long getElapsed() {
		return endTime - startTime;
	}

	/**
	 * Constructor; the end time is the time of creation
	 *
	 * @param owner
	 * @param startTime
	 * @param label
	 */
	TimingEntry(TimingLog owner, long startTime, String label) {
		this.owner = owner;
		this.label = label;
		endTime = System.currentTimeMillis();
		this.startTime = startTime;
	}

	/**
	 * Returns descriptive string
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		return StringDecoder.decode("") + FileUtils.pad(getElapsed() + "", 6, ' ') + StringDecoder.decode("") + label;
	}

}
