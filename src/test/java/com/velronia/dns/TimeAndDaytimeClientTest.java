/*
 * Runs TimeClient against a one-shot TCP server and DaytimeClient against a one-shot UDP server,
 * both on the loopback interface, and checks that each client reads the server's answer.
 */
package com.velronia.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The socket bases of the protocol clients (SocketClient under SMTP, time and finger; DatagramClient under the UDP
 * clients): connected, they read the server's answer from their streams.
 */
public class TimeAndDaytimeClientTest {

	@Test
	public void timeClientReadsTheServersSeconds() throws Exception {
		// A backlog of 1 is enough, since only one connection is made.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					// The server sends seconds counted from the time protocol's epoch as a
					// four-byte int; 86400 seconds past the offset is one day after the Unix
					// epoch.
					new DataOutputStream(s.getOutputStream()).writeInt((int) (TimeClient.NTP_EPOCH_OFFSET + 86400L));
				} catch (Exception ignored) {
				}
			});
			t.start();
			TimeClient client = new TimeClient();
			client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort());
			// getDate's result is checked as one day in milliseconds: 86400 seconds becomes
			// 86400000.
			assertEquals(86400000L, client.getDate().getTime());
			client.disconnect();
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void daytimeClientReadsTheReply() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try {
					// The request's content does not matter. A one-byte buffer just receives the
					// packet, so its sender can be answered.
					DatagramPacket p = new DatagramPacket(new byte[1], 1);
					server.receive(p);
					byte[] reply = "Mon Dec 14".getBytes("US-ASCII");
					// The reply goes back to the address and port the request came from.
					server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} catch (Exception ignored) {
				}
			});
			t.start();
			DaytimeClient client = new DaytimeClient();
			// The five-second timeout keeps a lost datagram from hanging the test.
			client.setTimeout(5000);
			client.open();
			assertEquals("Mon Dec 14", client.getDaytime(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			client.close();
		}
	}
}
