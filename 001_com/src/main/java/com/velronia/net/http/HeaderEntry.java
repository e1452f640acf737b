/*
 * Holds one name and value pair, set through the constructor or parsed from a single line.
 */
package com.velronia.net.http;

/**
 * One HTTP or mail header: a name and its value.
 */
public class HeaderEntry {

	private String name;
	private String value;

	public HeaderEntry() {
	}

	public HeaderEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Reads a header line such as "Name: value".
	 *
	 * @param line the header line
	 * @param separator what stands between the name and the value
	 * @return false if the line holds no separator or no name
	 */
	public boolean parse(String line, String separator) {
		int pos = line.indexOf(separator);
		// Only the first separator splits, so "A: b: c" with ":" gives name "A" and value "b: c";
		// a separator at index 0 would leave an empty name.
		if (pos <= 0) return false;
		name = line.substring(0, pos).trim();
		value = line.substring(pos + separator.length()).trim();
		return true;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same name as getName.
	 */
	public String getKey() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
