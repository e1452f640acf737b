/*
 * Holds the connect and read timeouts, an optional HTTP proxy and a list of proxy logins, and
 * hands them to HttpMethod.send when a request is executed. Only the last login added is used. It
 * becomes a Basic Proxy-Authorization header, and only while a proxy address is set.
 */
package com.velronia.commons.net.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The timeouts, proxy and proxy login that an {@link HttpMethod} is sent with.
 */
public class ConnectionSettings {

	/** The proxy server requests go through, if one is set. */
	public static class ProxySettings {
		private Proxy proxy;

		public void setAddress(String host, int port) {
			// Always an HTTP-type proxy; building the InetSocketAddress tries to resolve the host
			// name right away.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}
	}

	/** The logins given to the proxy server. */
	public static class CookieStore {
		private final List<Cookie2> cookies = new ArrayList<Cookie2>();

		/**
		 * Logins are kept in the order they were added, and execute reads only the last one.
		 */
		public void addCookie(String host, String path, Cookie2 cookie) {
			cookies.add(cookie);
		}
	}

	/**
	 * Both timeouts start at 0, which HttpURLConnection treats as waiting without limit.
	 */
	private int connectTimeout;
	private int readTimeout;
	private final ProxySettings proxySettings = new ProxySettings();
	private final CookieStore cookieStore = new CookieStore();

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public ProxySettings getProxySettings() {
		return proxySettings;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void execute(HttpMethod method) throws IOException, MimeParseException {
		String authorization = null;
		// A login is sent only when a proxy is set, so logins added without a proxy never add the
		// header.
		if (proxySettings.proxy != null && !cookieStore.cookies.isEmpty()) {
			Cookie2 login = cookieStore.cookies.get(cookieStore.cookies.size() - 1);
			// Example: a login with name user and value pw gives 'Basic ' plus the Base64 of
			// 'user:pw' in UTF-8, which is 'Basic dXNlcjpwdw=='.
			authorization = "Basic " + Base64.getEncoder().encodeToString((login.getName() + ":" + login.getValue()).getBytes(StandardCharsets.UTF_8));
		}
		method.send(proxySettings.proxy, connectTimeout, readTimeout, authorization);
	}
}
