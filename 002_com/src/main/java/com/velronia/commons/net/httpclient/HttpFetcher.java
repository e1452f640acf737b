package com.velronia.commons.net.httpclient;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Downloads the text of a URL with the given timeout and user agent. SSL errors are thrown, so that the caller
 * can decide to ignore them; any other failure returns null, so that the caller can try another way.
 */
public class HttpFetcher {

	private final int timeout;

	public HttpFetcher(int timeout) {
		this.timeout = timeout;
	}

	public String fetch(String url, String userAgent, Map<String, List<String>> responseHeaders) throws VelroniaException {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			try (InputStream in = connection.getInputStream()) {
				if (responseHeaders != null) {
					responseHeaders.putAll(connection.getHeaderFields());
				}
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (SSLException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (IOException e) {
			return null;
		}
	}
}
