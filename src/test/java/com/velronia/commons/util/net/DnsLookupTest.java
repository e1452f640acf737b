/*
 * Asks DnsLookup for the MX, A and TXT records of a local test zone, after making sure a dnsmasq
 * server is answering for it.
 */
package com.velronia.commons.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Record lookups against dnsmasq serving the zone example.test on 127.0.0.1:53 (hosts/dns); skipped where
 * dnsmasq is not installed.
 */
public class DnsLookupTest {

	@BeforeClass
	public static void startDnsmasq() throws Exception {
		// When the dnsmasq binary is absent, Assume marks the class as skipped rather than failed.
		Assume.assumeTrue("dnsmasq not installed", new File("/usr/sbin/dnsmasq").canExecute());
		// The dns.server property points DnsLookup at the local server.
		System.setProperty("dns.server", "127.0.0.1");
		// An unanswered lookup gives an empty entry, so dnsmasq is launched with the project's
		// configuration only when nothing answers yet. The half-second pause gives it time to
		// start serving.
		if (DnsLookup.getInstance().lookup(null, "example.test", "A").contains("")) {
			new ProcessBuilder("dnsmasq", "-C", "hosts/dns/dnsmasq.conf").inheritIO().start().waitFor();
			Thread.sleep(500);
		}
	}

	@Test
	public void findsRecordsOfZoneAndNothingForUnknownHost() {
		List<String> mx = DnsLookup.getInstance().lookup(null, "example.test", "MX");
		assertEquals(1, mx.size());
		// An MX answer reads preference first and host last, with the host written fully
		// qualified, ending in a dot.
		assertTrue(mx.get(0), mx.get(0).startsWith("10") && mx.get(0).endsWith("mail.example.test."));
		assertEquals("[127.0.0.1]", DnsLookup.getInstance().lookup(null, "www.example.test", "A").toString());
		assertEquals("[v=spf1 mx -all]", DnsLookup.getInstance().lookup(null, "example.test", "TXT").toString());

		// An unknown name still gives a one-element list, and that element is empty.
		assertEquals(1, DnsLookup.getInstance().lookup(null, "nosuch.example.test", "A").size());
		assertEquals("", DnsLookup.getInstance().lookup(null, "nosuch.example.test", "A").get(0));
	}
}
