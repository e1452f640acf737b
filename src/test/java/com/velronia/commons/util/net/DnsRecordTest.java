/*
 * Parses lines of the local mail-exchanger file into DnsRecord objects and sorts them.
 */
package com.velronia.commons.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A line of the local mail-exchanger file (domain, preference, host, address) that LocalDnsResolver reads before
 * DnsResolver asks the DNS; the records are tried by preference, lowest first.
 */
public class DnsRecordTest {

	@Test
	public void readsALineOfTheLocalMxFileAndSortsByPreference() {
		DnsRecord backup = new DnsRecord();
		// A line has four comma-separated fields: domain, preference, host and address. parseLine
		// reports whether it could read them.
		assertTrue(backup.parseLine("example.test,20,mx2.example.test,192.0.2.2"));
		DnsRecord primary = new DnsRecord();
		assertTrue(primary.parseLine("example.test,10,mx1.example.test,192.0.2.1"));
		assertEquals("example.test", primary.getDomain());
		assertEquals("mx1.example.test", primary.getHost());
		// toString gives the address field alone.
		assertEquals("192.0.2.1", primary.toString());

		List<DnsRecord> records = new ArrayList<DnsRecord>();
		records.add(backup);
		records.add(primary);
		// The backup record, with preference 20, was added first; sorting puts the record with
		// preference 10 ahead of it.
		Collections.sort(records);
		assertEquals(primary, records.get(0));

		// A line with only three fields, or with a preference that is not a number, is refused.
		assertFalse(new DnsRecord().parseLine("example.test,mx1.example.test,192.0.2.1"));
		assertFalse(new DnsRecord().parseLine("example.test,ten,mx1.example.test,192.0.2.1"));
	}
}
