package com.velronia.pool;

public class TimedEntry implements Comparable<TimedEntry> {

	public boolean expired;

	public Object value;

	public long timestamp;

	@Override
	public int compareTo(TimedEntry o) {
		return (int) (timestamp - o.timestamp);
	}

	/**
	 * Stores the value and records the current time
	 */
	public void setValue(Object value) {
		this.value = value;
		timestamp = System.currentTimeMillis();
	}

}
