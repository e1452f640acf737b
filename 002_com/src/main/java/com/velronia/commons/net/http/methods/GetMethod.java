/*
 * Fixes the verb to GET; send writes a body only when the verb is POST, so any added parameters
 * are not sent.
 */
package com.velronia.commons.net.http.methods;

import com.velronia.commons.net.httpclient.HttpMethod;

/**
 * A request sent as GET.
 */
public class GetMethod extends HttpMethod {

	public GetMethod(String url) {
		super(url);
	}

	@Override
	protected String getName() {
		return "GET";
	}
}
