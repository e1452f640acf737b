/*
 * Checks that ExpiringKeyCodec accepts a key it has just generated with an expiry 30 days ahead.
 * It then compares encodeDateOffset, called with offset 1, against encodeDate at three times on
 * that future day.
 */
package com.velronia.commons.util;

import java.util.Date;

import junit.framework.TestCase;

public class ExpiryCodecTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	private String createKey() {
		ExpiringKeyCodec ekc = new ExpiringKeyCodec();
		// 2592000000 ms is 30 × 86,400,000, exactly 30 days after the current time.
		return (ekc.generateKey(unnamed.M.B(""), 1, new Date(System.currentTimeMillis() + 2592000000L), 1, unnamed.M.B("")));
	}
	
	public void testExpiry() {
		
		ExpiringKeyCodec ekc = new ExpiringKeyCodec();
		String key = createKey();
		assertTrue(ekc.validateKey(key, unnamed.M.B(""), unnamed.M.B(""), 4));
		
		// 30 days ahead
		Date date = null;
		String v1 = ekc.encodeDateOffset(date = new Date(System.currentTimeMillis() + 2592000000L), 1);
		assertEquals(ekc.encodeDate(date), v1);
		
		// Half an hour after the start of the day 30 days ahead
		String v2 = ekc.encodeDateOffset(date = new Date(FileUtils.startOfDay(System.currentTimeMillis() + 2592000000L) + 1800000L), 1);
		// Both values are parsed as integers, so at 00:30 (1,800,000 ms past the start of the day)
		// the offset form must be exactly one greater, while at 09:00 (32,400,000 ms) the two must
		// be equal.
		assertEquals(Integer.parseInt(ekc.encodeDate(date)), Integer.parseInt(v2) - 1);
		
		// Nine hours after the start of the day 30 days ahead
		String v3 = ekc.encodeDateOffset(date = new Date(FileUtils.startOfDay(System.currentTimeMillis() + 2592000000L) + 32400000L), 1);
		assertEquals(ekc.encodeDate(date), v3);

	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
