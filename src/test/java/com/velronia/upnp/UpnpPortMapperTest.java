/*
 * Checks a UPnP port mapping end to end between two network namespaces. Class setup skips the test
 * unless the tools and root are present, clears any earlier setup, then starts the gateway. The
 * test runs main in a child JVM inside vel-lan and polls vel-igd's nftables chain until the
 * forwarding rule appears.
 */
package com.velronia.upnp;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening a router port: the program's mapper, run in the network namespace vel-lan, asks miniupnpd (hosts/upnp,
 * in vel-igd) to forward a port to it; skipped where root, miniupnpd, nft or network namespaces are missing.
 */
public class UpnpPortMapperTest {

	@BeforeClass
	public static void startGateway() throws Exception {
		Assume.assumeTrue("miniupnpd or nft not installed",
				new File("/usr/sbin/miniupnpd").canExecute() && new File("/usr/sbin/nft").canExecute());
		// id -u prints 0 only for root, and the trimmed output is compared with that.
		Assume.assumeTrue("not root", "0".equals(output("id", "-u").trim()));
		// Stops any setup left from an earlier run first. output ignores the exit code, so this
		// step also succeeds when there is nothing to stop.
		output("bash", "hosts/upnp/start.sh", "stop");
		Assume.assumeTrue("no network namespaces here",
				new ProcessBuilder("bash", "hosts/upnp/start.sh").inheritIO().start().waitFor() == 0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		output("bash", "hosts/upnp/start.sh", "stop");
	}

	/** What the test runs inside vel-lan: asks for the mapping, then waits to be stopped. */
	public static void main(String[] args) throws Exception {
		UpnpPortMapper.getInstance().mapPort(args[0], Integer.parseInt(args[1]), "test");
		// The sleep keeps the child running until the test ends it with destroyForcibly.
		Thread.sleep(60000);
	}

	@Test
	public void gatewayForwardsMappedPortToLanAddress() throws Exception {
		// Uses the same java binary and class path as the test JVM, so the child can load this
		// class and UpnpPortMapper.
		Process mapper = new ProcessBuilder("ip", "netns", "exec", "vel-lan",
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				UpnpPortMapperTest.class.getName(), "10.77.0.2", "4565").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			String rules = "";
			// Polls up to 60 times at 500 ms each, about 30 seconds, and stops as soon as the
			// chain listing mentions the port.
			for (int i = 0; i < 60 && !rules.contains("4565"); i++) {
				Thread.sleep(500);
				rules = output("ip", "netns", "exec", "vel-igd", "nft", "list", "chain", "inet", "filter",
						"prerouting_miniupnpd");
			}
			// The listing is the failure message, so a failed run shows the rules that were
			// actually there.
			assertTrue(rules, rules.contains("dport 4565 dnat ip to 10.77.0.2:4565"));
		} finally {
			mapper.destroyForcibly();
		}
	}

	/**
	 * Runs a command and returns its combined stdout and stderr. The output is read fully before
	 * waitFor so a full pipe cannot block the child; the exit code is ignored.
	 */
	private static String output(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
