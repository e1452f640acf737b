package com.velronia.commons.net.httpclient;

/**
 * A login given to the proxy server: a name and its password.
 */
public class Cookie2 {

	private final String name;
	private final String value;

	public Cookie2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
