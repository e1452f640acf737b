package com.velronia.commons.net.httpclient;

/**
 * A name and its value, such as a request parameter or a header.
 */
public class NameValuePair {

	private String name;
	private String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
