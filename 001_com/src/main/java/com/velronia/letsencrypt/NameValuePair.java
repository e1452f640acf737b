/*
 * Pair set once by the constructor, with no setters, used for listSettings results.
 */
package com.velronia.letsencrypt;

public class NameValuePair {
	private String name, value;
	public String getValue() {
		return value;
	}
	public NameValuePair(String name, String value) {
		this.name = name; 
		this.value = value;
	}
	public String getName() {
		return name;
	}

}
