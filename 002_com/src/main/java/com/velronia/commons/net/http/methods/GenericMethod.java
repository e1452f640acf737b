/*
 * A request that keeps HttpMethod's own choice of verb: GET while no form parameter is set, POST
 * once one is added.
 */
package com.velronia.commons.net.http.methods;

import com.velronia.commons.net.httpclient.HttpMethod;

/**
 * A request sent as GET, or POST when form parameters were added.
 */
public class GenericMethod extends HttpMethod {

	public GenericMethod(String url) {
		super(url);
	}
}
