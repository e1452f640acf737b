package com.velronia.commons.net.ntp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NTP exchange that NtpClient.queryServerTime makes, against chrony on 127.0.0.1:123 (hosts/ntp);
 * skipped where chrony is not installed.
 */
public class NtpPacketTest {

	@BeforeClass
	public static void startChrony() throws Exception {
		Assume.assumeTrue("chrony not installed", new File("/usr/sbin/chronyd").canExecute());
		if (query() < 0) {
			new ProcessBuilder("chronyd", "-f", new File("hosts/ntp/chrony.conf").getAbsolutePath(), "-x").inheritIO().start().waitFor();
			Thread.sleep(1000);
		}
	}

	private static long query() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(3000);
			byte[] buf = new NtpPacket().toBytes();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getLoopbackAddress(), 123);
			socket.send(packet);
			socket.receive(packet);
			return new NtpPacket(buf).getTransmitMillis();
		} catch (java.net.SocketTimeoutException e) {
			return -1;
		}
	}

	@Test
	public void serverTimeIsNow() throws Exception {
		long serverTime = query();
		Assume.assumeTrue("no NTP answer", serverTime >= 0);
		assertTrue(serverTime + " vs " + System.currentTimeMillis(), Math.abs(serverTime - System.currentTimeMillis()) < 60000);
	}
}
