/*
 * Starts the web app in an embedded Tomcat and requests one path for each servlet mapping. It then
 * reads the HTTP 500 error report and looks for the servlet method named in its stack trace.
 */
package com.velronia.sradef.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.velronia.server.WebAppHost;

/**
 * The start's request path in the web app's host: WEB-INF/web.xml hands /app to FrontController and a page name
 * (*.page) to the ForwardServlet. Both are reached; each then stops at a hidden system-property name (HTTP 500).
 */
public class FrontControllerTest {

	@Test
	public void pageRequestsReachTheirServlets() throws Exception {
		// Port 0 lets the OS choose a free port, and getLocalPort below reads the port that was
		// actually bound.
		Tomcat tomcat = WebAppHost.start(0);
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
			assertTrue(errorReport(base + "/app").contains("FrontController.handle"));
			assertTrue(errorReport(base + "/index.page").contains("ForwardServlet.doGet"));
		} finally {
			// Stopping and destroying in finally frees the port and threads even when an assertion
			// fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static String errorReport(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// For a 500 response, HttpURLConnection gives the body through getErrorStream, not
		// getInputStream, so the code reads the report from there.
		assertEquals(500, c.getResponseCode());
		return new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
