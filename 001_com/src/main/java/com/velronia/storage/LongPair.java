/*
 * Mutable pair of long values, start and end; nothing checks that start is not after end.
 */
package com.velronia.storage;

public class LongPair {
	private long start;
	private long end;
	public long getEnd() {
		return end;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public void setEnd(long end) {
		this.end = end;
	}
	public long getStart() {
		return start;
	}
	
}
