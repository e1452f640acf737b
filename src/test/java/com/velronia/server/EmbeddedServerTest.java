/*
 * Checks how EmbeddedServer derives its preferred port from the configured one.
 */
package com.velronia.server;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.List;

import javax.servlet.Filter;

import org.junit.Test;

/**
 * The embedded Tomcat that TomcatLauncher and the server start: its preferred port moves up past a port that is
 * taken, and a negative port asks for none.
 */
public class EmbeddedServerTest {

	@Test
	public void preferredPortMovesPastATakenPort() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			int port = taken.getLocalPort();
			// Binding and closing port+1 shows it is free, while the configured port stays held by
			// the open socket, so the server has to step past it to port+1.
			new ServerSocket(port + 1).close(); // the next port is free
			assertEquals(port + 1, new EmbeddedServer(config(port)).getPreferredPort());
		}
		// A negative configured port gives 0.
		assertEquals(0, new EmbeddedServer(config(-1)).getPreferredPort());
	}

	/**
	 * Only the port varies; every other setting is left empty or off, since only the choice of
	 * port is exercised.
	 */
	private static ServerConfig config(final int port) {
		return new ServerConfig() {
			public int getPort() { return port; }
			public boolean isSecure() { return false; }
			public String getBaseDir() { return null; }
			public String getContextPath() { return ""; }
			public int getTimeout() { return 0; }
			public Filter getFilter() { return null; }
			public List<UrlMapping> getUrlMappings() { return null; }
		};
	}
}
