package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

public class RegexMatch {
	/** Start position of this match */
	private int start = -1;

	/** End position of this match */
	private int end = -1;

	/** Actual matched string */
	private String matchedText = null;

	private List<String> groups;

	public RegexMatch(int start0, int end0, String matchedText0) {
		start = start0;
		end = end0;
		matchedText = matchedText0;
		groups = new ArrayList<>(5);
	}

	/**
	 * Adds a group and returns the new group count
	 */
	public int addGroup(String group) {
		groups.add(group);
		return groups.size();
	}

	/**
	 * Get group #
	 */
	public String getGroup(int pos) {
		if (pos >= groups.size()) {
			return "";
		}
		return groups.get(pos);
	}

	public String toString() {
		return unnamed.M.B("") + start + unnamed.M.B("") + end + unnamed.M.B("") + matchedText;
	}

	/**
	 * Sets the matchedText
	 * 
	 * @param matchedText The matchedText to set.
	 */
	public void setMatchedText(String matchedText) {
		this.matchedText = matchedText;
	}

	/**
	 * Start position of this match
	 * 
	 * @return Returns the start
	 */
	public int getStart() {
		return start;
	}

	public List<String> getGroups() {
		return groups;
	}

	/**
	 * End position of this match
	 * 
	 * @return Returns the end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Sets the start
	 * 
	 * @param start The start to set.
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Sets the end
	 * 
	 * @param end The end to set.
	 */
	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Actual matched string
	 * 
	 * @return Returns the matchedText.
	 */
	public String getMatchedText() {
		return matchedText;
	}

	public int getGroupCount() {
		return groups.size();
	}
}
