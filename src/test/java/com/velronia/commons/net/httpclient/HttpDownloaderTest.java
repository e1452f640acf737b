package com.velronia.commons.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Template resources and site-sync images are fetched with HttpDownloader. */
public class HttpDownloaderTest {

	@Test
	public void downloadsTheBodyAndFallsBackToTheAlternateUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/template.css");
			byte[] body = (found ? "body{}" : "missing").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File target = File.createTempFile("download", ".css");
			target.deleteOnExit();

			assertFalse(HttpDownloader.downloadFile(target.getPath(), base + "/gone.css"));
			assertTrue(HttpDownloader.download(target, base + "/gone.css", base + "/template.css"));
			assertEquals("body{}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}
}
