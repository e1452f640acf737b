package com.velronia.commons.util.regex;

/**
 * A range of string indices where a match was found
 */
public class MatchRange {

	private int start = -1;
	private int end = -1;

	/**
	 * If there was a match found 
	 * - when start and end are same, and they are above -1, it's an empty match.
	 * - start and end above -1 means match found.
	 */
	public boolean hasMatch() {
		if (((start >= 0) && (end == start))) return true;
		if (((start >= 0) && (end > start))) return true;
		return false;
	}
	/**
	 * Start of match
	 */
	public int getStart() {
		return start;
	}
	public String toString() {
		return unnamed.M.B("") + start + unnamed.M.B("") + end;
	}
	/**
	 * End of match
	 */
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public void setStart(int start) {
		this.start = start;
	}
}
