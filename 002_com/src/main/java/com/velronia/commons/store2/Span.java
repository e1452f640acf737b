/*
 * Mutable pair of long bounds, start and end, with no checks between them.
 */
package com.velronia.commons.store2;

public class Span {
	private long start, end;

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getStart() {
		return start;
	}
	
}
