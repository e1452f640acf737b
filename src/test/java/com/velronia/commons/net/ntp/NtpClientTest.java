/*
 * Checks NtpClient.queryServerTime against a local time server named by the ntp.server system
 * property. If the first query fails, a daemon is started from hosts/ntp/chrony.conf.
 */
package com.velronia.commons.net.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The time query of NtpClient against chrony on 127.0.0.1:123 (hosts/ntp), the server named by the setting
 * ntp.server; skipped where chrony is not installed.
 */
public class NtpClientTest {

	@BeforeClass
	public static void startChrony() throws Exception {
		// Assume skips the whole class rather than failing it when the daemon binary is absent.
		Assume.assumeTrue("chrony not installed", new File("/usr/sbin/chronyd").canExecute());
		System.setProperty("ntp.server", "127.0.0.1");
		// A negative result means no server answered. The daemon is started only then, and the
		// sleep gives it time to start serving.
		if (new NtpClient().queryServerTime() < 0) {
			new ProcessBuilder("chronyd", "-f", new File("hosts/ntp/chrony.conf").getAbsolutePath(), "-x").inheritIO().start().waitFor();
			Thread.sleep(1000);
		}
	}

	@Test
	public void serverTimeIsNowAndNoServerGivesFailure() {
		long serverTime = new NtpClient().queryServerTime();
		// Both values are in milliseconds, so the server time must be within 60 seconds of the
		// local clock.
		assertTrue(serverTime + " vs " + System.currentTimeMillis(), Math.abs(serverTime - System.currentTimeMillis()) < 60000);

		System.setProperty("ntp.server", "127.0.0.2");
		try {
			assertEquals(-1, new NtpClient().queryServerTime());
		} finally {
			// System properties are global, so the address is restored even if the assertion
			// fails.
			System.setProperty("ntp.server", "127.0.0.1");
		}
	}
}
