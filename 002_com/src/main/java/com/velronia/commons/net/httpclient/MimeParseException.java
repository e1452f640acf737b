/*
 * Carries the request URL as its message; HttpMethod.send throws it when getResponseCode gives -1.
 */
package com.velronia.commons.net.httpclient;

/**
 * A response that holds no HTTP status line.
 */
public class MimeParseException extends Exception {

	public MimeParseException(String url) {
		super(url);
	}
}
