/*
 * Fixes the verb to POST, so send always writes a form body, which is empty when no parameter was
 * added.
 */
package com.velronia.commons.net.http.methods;

import com.velronia.commons.net.httpclient.HttpMethod;

/**
 * A request sent as POST.
 */
public class PostMethod extends HttpMethod {

	public PostMethod(String url) {
		super(url);
	}

	@Override
	protected String getName() {
		return "POST";
	}
}
