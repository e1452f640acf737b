/*
 * Two request methods a mock request can use: GET or POST.
 */
package com.velronia.x.l.mock;

/**
 * The method of a {@link MockHttpRequest}.
 */
public enum RequestMethod {
	GET, POST
}
