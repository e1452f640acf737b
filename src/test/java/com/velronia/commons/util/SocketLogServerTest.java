/*
 * Runs SocketLogServer.main on a free port in a background thread, sends it two lines over TCP and
 * checks that both reach System.out.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketLogServerTest {

	@Test
	public void printsTheLinesItReceives() throws Exception {
		final int port;
		// Binding port 0 lets the OS pick a free port, and closing the socket at once leaves that
		// port for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Output is captured before the server starts, so nothing it prints is missed; the finally
		// block restores the console even when the test fails.
		System.setOut(new PrintStream(printed, true));
		try {
			Thread server = new Thread(() -> SocketLogServer.main(new String[] { String.valueOf(port) }));
			// The server thread is never stopped, so it is a daemon and does not keep the JVM
			// running after the test.
			server.setDaemon(true);
			server.start();
			Socket socket = null;
			// Retries up to 50 times, 100 ms apart (about five seconds), until the server is
			// listening.
			for (int i = 0; socket == null && i < 50; i++) {
				try {
					socket = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
			try (OutputStream out = socket.getOutputStream()) {
				out.write("first line\nsecond line\n".getBytes("US-ASCII"));
			}
			// The server prints on its own thread, so this polls for up to five seconds until the
			// last line appears.
			for (int i = 0; i < 50 && !printed.toString().contains("second line"); i++)
				Thread.sleep(100);
		} finally {
			System.setOut(console);
		}
		// The two lines must appear one after the other, separated by the platform line separator.
		assertTrue(printed.toString(), printed.toString().contains("first line" + System.lineSeparator() + "second line"));
	}
}
