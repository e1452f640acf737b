/*
 * Starts a SocketServer whose factory wraps each accepted socket in a SocketHandler, then sends
 * raw requests and reads every reply byte until the server closes. A request built from 1 is
 * answered with the server's current time in milliseconds as decimal text. One built from 500 is
 * closed with no reply. Each test stops its server in finally so its port is freed.
 */
package com.velronia.commons.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.velronia.commons.server.ConnectionTask;
import com.velronia.commons.server.HandlerFactory;
import com.velronia.commons.util.ByteConverter;

public class SocketServerTest {

	/**
	 * The probe socket is closed before returning, so the port is free for the server to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static SocketServer startServer(int port) throws Exception {
		SocketServer server = new SocketServer(new HandlerFactory() {
			public ConnectionTask createHandler(Socket s) {
				return new SocketHandler(s);
			}
		});
		server.startOnPortOrThrow(port);
		return server;
	}

	/** What the client does (its own class stops at a hidden string): sends the header and reads the reply. */
	private static String exchange(int port, byte[] request) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuilder reply = new StringBuilder();
			// read returns -1 only when the server closes the connection, so exchange returns once
			// the handler has closed the socket.
			for (int c; (c = in.read()) != -1;)
				reply.append((char) c);
			return reply.toString();
		}
	}

	@Test
	public void aRequestOfValidLengthIsAnsweredWithTheServersTime() throws Exception {
		int port = freePort();
		SocketServer server = startServer(port);
		try {
			long before = System.currentTimeMillis();
			long stamp = Long.parseLong(exchange(port, ByteConverter.toBytes(1)));
			// The stamp must fall between the time before sending and the time after the reply, so
			// it was taken during the exchange.
			assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRequestOfInvalidLengthIsClosedWithoutReply() throws Exception {
		int port = freePort();
		SocketServer server = startServer(port);
		try {
			// An empty string means the connection was closed before any byte was sent.
			assertEquals("", exchange(port, ByteConverter.toBytes(500)));
		} finally {
			server.stop();
		}
	}
}
