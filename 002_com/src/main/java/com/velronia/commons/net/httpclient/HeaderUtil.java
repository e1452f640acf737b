/*
 * Flattens a connection's response header map into an array of name/value Headers.
 */
package com.velronia.commons.net.httpclient;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the response headers of a connection.
 */
public class HeaderUtil {

	/**
	 * The headers of the connection's response, one for each value; the status line, which has no name, is left out.
	 */
	public static Header[] getHeaders(URLConnection connection) throws IOException {
		// connect is ignored on a URLConnection that is already connected, so calling this after
		// the request was sent does not reconnect.
		connection.connect();
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection files the status line under a null key; skipping it keeps every
			// returned Header named.
			if (e.getKey() == null) {
				continue;
			}
			for (String value : e.getValue()) {
				headers.add(new Header(e.getKey(), value));
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}
}
