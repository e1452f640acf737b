/*
 * Holds one response header value; HeaderUtil builds one per value, so a repeated header name
 * gives several instances.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.sradef.client.NameValuePair;

/**
 * One header of an HTTP response: its name and value.
 */
public class Header extends NameValuePair {

	public Header(String name, String value) {
		super(name, value);
	}
}
