/*
 * Drives one counter of a PersistentCounters, backed by a file in a temporary folder, through
 * reading, incrementing, raising and setting.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main lists the counters, then prompts through FileUtil2, whose initialiser stops at a hidden system property.
 */
public class PersistentCountersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsRaisesToAMaximumAndSets() throws Exception {
		PersistentCounters counters = PersistentCounters.getInstance(new File(tmp.getRoot(), "counts.ser").getPath());
		// A key that was never counted reads as zero, and increment returns the new value: 0, then
		// 1, then 2.
		assertEquals(0, counters.getCount("logins"));
		assertEquals(1, counters.increment("logins"));
		assertEquals(2, counters.increment("logins"));

		// updateMax only raises: 1 is below the current 2 and leaves it alone, while 7 replaces
		// it; set then overwrites in either direction, here down to 3.
		counters.updateMax("logins", 1);
		assertEquals(2, counters.getCount("logins"));
		counters.updateMax("logins", 7);
		assertEquals(7, counters.getCount("logins"));
		counters.set("logins", 3);
		assertEquals(3, counters.getCount("logins"));
		// Every call used the same key, so exactly one key is listed.
		assertEquals(1, counters.listKeys().size());
	}
}
