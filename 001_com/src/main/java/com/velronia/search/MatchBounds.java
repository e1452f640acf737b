/*
 * Holds the start and end offsets of the token that HeaderTokenizer.extractSteps picked last; both
 * stay -1 until set.
 */
package com.velronia.search;

import unnamed.StringDecoder;

public class MatchBounds {
	private int end;
	private int start;

	public MatchBounds() {
		end = -1;
		start = -1;
	}

	public int getEnd() {
		return end;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * True only when start >= 0 and end >= start, e.g. (3,3) or (3,7), but not (-1,-1).
	 */
	public boolean isSet() {
		return (end == start && start >= 0 ) || (start >= 0 && end > start );
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( StringDecoder.decode("") );
		sb.append( start );
		sb.append( StringDecoder.decode("") );
		sb.append( end );

		return sb.toString();
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
