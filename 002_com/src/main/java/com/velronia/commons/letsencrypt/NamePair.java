/*
 * Holds a key and a value string, set once in the constructor and read through getters.
 */
package com.velronia.commons.letsencrypt;

public class NamePair {
	private String key;
	private String value;

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public NamePair(final String key, final String value) {
		this.key = key;
		this.value = value;
	}
}
