package com.velronia.wefmanager.server;

import static org.junit.Assert.assertEquals;

import com.velronia.udpft.DatagramReceiver;
import com.velronia.udpft.Packet;
import com.velronia.udpft.UdpTransferHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The accelerated-transfer receiver as FileServer starts it answers the size probe that UdpSender.requestVersion sends
 * (a packet of type 1) with the size of the datagram it took, up to the largest block it reads.
 */
public class TransferServerTest {

	private String probe(DatagramSocket client, int port, int size) throws Exception {
		byte[] head = new Packet((byte) 1).toBytes();
		byte[] out = java.util.Arrays.copyOf(head, head.length + size);
		client.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), port));
		DatagramPacket answer = new DatagramPacket(new byte[256], 256);
		client.receive(answer);
		return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void theReceiverAnswersAProbeWithTheBlockSizeItTakes() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		DatagramReceiver server = new DatagramReceiver(port, new UdpTransferHandler());
		server.start(false);
		try (DatagramSocket client = new DatagramSocket()) {
			client.setSoTimeout(5000);
			assertEquals("1005", probe(client, port, 1000));
			assertEquals("65488", probe(client, port, 65488 + 10));
		} finally {
			server.close();
		}
	}
}
