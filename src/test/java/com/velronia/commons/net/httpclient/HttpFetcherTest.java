/*
 * Runs an in-process JDK HttpServer on a loopback port and checks HttpFetcher against it: download
 * to a file, a form post, capture of response headers, and text fetch on an error. The handler
 * serves "/template.css", echoes the request body of "/form", and answers every other path with
 * 404 and the body "missing".
 */
package com.velronia.commons.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Template resources, site-sync files and the OpenSSL download are fetched with HttpFetcher. */
public class HttpFetcherTest {

	@Test
	public void downloadsAndPostsFormData() throws Exception {
		// Port 0 lets the system pick a free port; the chosen port is read back below to build the
		// base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// "/form" returns the request body unchanged, so the test can see how fetch encoded
			// the data it sent.
			String text = path.equals("/template.css") ? "body{}" : path.equals("/form") ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
			byte[] body = (text == null ? "missing" : text).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Served-By", "test");
			exchange.sendResponseHeaders(text == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File target = File.createTempFile("download", ".css");
			target.deleteOnExit();

			// The 404 makes downloadToPath return false. createTempFile has already created the
			// file, so this case says nothing about whether it is created.
			assertFalse(HttpFetcher.downloadToPath(target.getPath(), base + "/gone.css"));
			assertTrue(HttpFetcher.downloadToPath(target.getPath(), base + "/template.css"));
			assertEquals("body{}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			// The echoed body ends with "=a+b", so fetch sends "a b" form-URL-encoded as the value
			// of a field, with the space turned into "+".
			assertTrue(new HttpFetcher(5000).fetch(base + "/form", "a b", headers).endsWith("=a+b"));
			// The header was sent as "X-Served-By" but is found under its lowercase name, so fetch
			// stores header names lowercased in the map it is given.
			assertEquals("test", headers.get("x-served-by").get(0));
			// A 404 gives an empty string rather than an exception.
			assertEquals("", new HttpFetcher(5000).fetchText(base + "/gone"));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
