/*
 * Starts a DatagramReceiver on a free local port and sends it a type-1 packet padded to a fixed
 * length. It expects the reply to be that length as decimal text.
 */
package com.velronia.udpft;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The receiver answers the sender's first datagram (UdpSender.requestVersion: type 1, a probe payload)
 * with the packet size it will use; UdpSender itself stops at a hidden property name in its constructor.
 */
public class DatagramReceiverTest {

	@Test
	public void answersTheSendersProbeWithItsPacketSize() throws Exception {
		// Binding port 0 and closing the socket yields a port that was free a moment ago, and the
		// receiver then binds it.
		int port;
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		DatagramReceiver receiver = new DatagramReceiver(port, new UdpTransferHandler());
		receiver.start(false);
		try (DatagramSocket socket = new DatagramSocket()) {
			// The 5-second timeout makes receive throw, not hang, if the receiver never answers.
			socket.setSoTimeout(5000);
			// header then payload, as Packet.wrapWith joins them (FileUtil2 stops at a hidden property name)
			byte[] probe = ByteBuffer.allocate(1005).put(new Packet((byte) 1).toBytes()).array();
			socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), port));
			// The 256-byte buffer is ample for a short decimal reply. getLength marks where the
			// reply ends.
			byte[] answer = new byte[256];
			DatagramPacket packet = new DatagramPacket(answer, answer.length);
			socket.receive(packet);
			// array() returns the whole 1005-byte backing array, header included, whatever the
			// buffer's position. So the expected answer is the full datagram length, 1005.
			assertEquals("1005", new String(answer, 0, packet.getLength(), StandardCharsets.UTF_8).trim());
		} finally {
			receiver.close();
		}
	}
}
