/*
 * Reuses NameValuePair for a proxy login: ConnectionSettings.execute reads its name as the user
 * and its value as the password.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.sradef.client.NameValuePair;

/**
 * A login given to the proxy server: a name and its password.
 */
public class Cookie2 extends NameValuePair {

	public Cookie2(String name, String value) {
		super(name, value);
	}
}
