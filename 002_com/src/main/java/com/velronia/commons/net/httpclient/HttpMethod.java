/*
 * Builds one HttpURLConnection request, sends it and keeps its response for reading.
 * ConnectionSettings.execute must call send first; before that getStatusCode gives 0, getHeaders
 * gives an empty array and getInputStream fails because there is no connection. The verb comes
 * from getName, which subclasses override, and parameters become a URL-encoded form body only when
 * that verb is POST. The body is read from the connection once and then held in memory by
 * getResponseBody for every later read.
 */
package com.velronia.commons.net.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request and its response, sent through {@link ConnectionSettings#execute(HttpMethod)}. The form
 * parameters added go in the body of a POST.
 */
public class HttpMethod {

	/** The URL a request goes to. */
	public static class RequestContext {
		private String url;

		/**
		 * A null URL and an empty URL both count as no URL.
		 */
		public boolean hasUrl() {
			return url != null && url.length() > 0;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final RequestContext requestContext = new RequestContext();
	/**
	 * LinkedHashMap keeps insertion order, so the form body lists parameters in the order added;
	 * adding a name again replaces its value but keeps its first position.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private boolean followRedirects;
	/**
	 * Caching starts on and redirect following starts off, until the setters change them.
	 */
	private boolean useCache = true;
	private HttpURLConnection connection;
	private Header[] headers = new Header[0];
	/**
	 * Null means not read yet; getResponseBody fills it and every send clears it.
	 */
	private byte[] body;

	public HttpMethod(String url) {
		requestContext.setUrl(url);
	}

	/** GET, or POST when form parameters were added. */
	protected String getName() {
		return parameters.isEmpty() ? "GET" : "POST";
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Package-private so requests go through ConnectionSettings.execute; a null proxy makes
	 * openConnection use the JVM's default proxy selection.
	 */
	void send(Proxy proxy, int connectTimeout, int readTimeout, String proxyAuthorization) throws IOException, MimeParseException {
		URL url = new URL(requestContext.getUrl());
		connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setUseCaches(useCache);
		connection.setRequestMethod(getName());
		if (proxyAuthorization != null) {
			connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
		}
		// Tests the verb, not the parameter map, so a PostMethod with no parameters still sends an
		// empty form body.
		if ("POST".equals(getName())) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Example: a=1 and b='x y' give 'a=1&b=x+y', because URLEncoder turns a space into
				// a plus sign.
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			// Output has to be enabled before getOutputStream is called, and the body has to be
			// written before getResponseCode, which is the call that completes the exchange.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode returns -1 when the response has no valid HTTP status line.
		if (connection.getResponseCode() == -1) {
			throw new MimeParseException(requestContext.getUrl());
		}
		headers = HeaderUtil.getHeaders(connection);
		// Drops a body cached from an earlier send, so the next read comes from this response.
		body = null;
	}

	public Header[] getHeaders() {
		return headers;
	}

	/** The first response header of that name, or null. */
	public Header getHeader(String name) {
		for (Header h : headers) {
			// Compares names case-insensitively, since HTTP header names are case-insensitive.
			if (h.getName().equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	public int getStatusCode() {
		try {
			// 0 stands for no response code, either because the request was never sent or because
			// the code could not be read.
			return connection == null ? 0 : connection.getResponseCode();
		} catch (IOException e) {
			return 0;
		}
	}

	public String getStatusMessage() {
		try {
			return connection == null ? null : connection.getResponseMessage();
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isRedirect() {
		int code = getStatusCode();
		// Example: 301 and 304 both count as redirects, while 299 and 400 do not.
		return code >= 300 && code < 400;
	}

	/** The body of the response; of an error response, its error body. */
	public InputStream getInputStream() throws IOException {
		// Once the body is cached, each call returns a new stream over the same bytes.
		if (body != null) {
			return new ByteArrayInputStream(body);
		}
		// For status 400 and above, HttpURLConnection.getInputStream throws and the body is found
		// on getErrorStream instead. An empty stream stands in when the connection has no error
		// body.
		InputStream in = getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return in == null ? new ByteArrayInputStream(new byte[0]) : in;
	}

	public byte[] getResponseBody() throws IOException {
		if (body == null) {
			try (InputStream in = getInputStream()) {
				// Reads the whole body into memory; later calls return this same array, not a
				// copy.
				body = in.readAllBytes();
			}
		}
		return body;
	}

	public String getBodyText() throws IOException {
		// Always decodes as UTF-8, whatever charset the response declares.
		return new String(getResponseBody(), StandardCharsets.UTF_8);
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
