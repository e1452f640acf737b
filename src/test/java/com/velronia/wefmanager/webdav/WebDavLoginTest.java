/*
 * Starts the embedded Tomcat and sends two GETs to /webdav/, one with no Authorization header and
 * one with Basic credentials that have no colon. Each must get 401 with a Basic challenge. Stop
 * and destroy run in finally, so a failed assertion leaves no server running.
 */
package com.velronia.wefmanager.webdav;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.velronia.server.WebAppHost;

/**
 * WebDAV through the web app's host: a client without a usable Basic login is challenged before any folder is
 * read (a login that reaches the user check stops at the hidden data-folder property).
 */
public class WebDavLoginTest {

	@Test
	public void clientWithoutUsableLoginIsChallenged() throws Exception {
		// Port 0 lets the system pick a free port; the connector reports the one chosen.
		Tomcat tomcat = WebAppHost.start(0);
		try {
			String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/webdav/";
			assertEquals(401, get(url, null));
			// Without a colon the decoded value cannot split into user and password.
			String noColon = Base64.getEncoder().encodeToString("alice".getBytes(StandardCharsets.UTF_8));
			assertEquals(401, get(url, "Basic " + noColon));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static int get(String url, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		}
		int code = c.getResponseCode();
		// Every response is checked: a 401 must carry the WebDAV realm challenge, and any other
		// code must carry no challenge header.
		assertEquals(code == 401 ? "Basic realm=\"WebDAV\"" : null, c.getHeaderField("WWW-Authenticate"));
		return code;
	}
}
