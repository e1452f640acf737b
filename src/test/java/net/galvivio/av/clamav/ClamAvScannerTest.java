/*
 * Before any test, makes sure clamd listens on localhost port 3310. If it does not, the test
 * starts it with hosts/av/clamd.conf when the executable exists. Assume skips the whole class when
 * clamd is missing or never answers. The test then scans a buffer holding the test signature and a
 * clean one.
 */
package net.galvivio.av.clamav;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ICAP server's ClamAV backend against clamd (hosts/av); skipped where clamd is not installed.
 */
public class ClamAvScannerTest {

	@BeforeClass
	public static void startClamd() throws Exception {
		if (!listening()) {
			Assume.assumeTrue("clamd not installed", new File("/usr/sbin/clamd").canExecute());
			new ProcessBuilder("clamd", "-c", "hosts/av/clamd.conf").redirectErrorStream(true)
					.redirectOutput(new File("target/clamd.out")).start();
			// Polls up to 60 times at 500 ms, which gives clamd about 30 seconds to open its port.
			for (int i = 0; i < 60 && !listening(); i++) {
				Thread.sleep(500);
			}
		}
		Assume.assumeTrue("clamd did not start", listening());
	}

	private static boolean listening() {
		// A connection that opens counts as listening; try-with-resources closes it at once.
		try (Socket socket = new Socket("localhost", 3310)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void findsTestSignatureAndPassesCleanData() throws Exception {
		ClamAvScanner scanner = new ClamAvScanner();
		String threat = scanner.scan("X5O EICAR-STANDARD-ANTIVIRUS-TEST-FILE".getBytes(StandardCharsets.US_ASCII)).getThreatName();
		assertTrue(threat, threat.contains("EICAR"));
		assertNull(scanner.scan("hello".getBytes(StandardCharsets.US_ASCII)).getThreatName());
	}
}
