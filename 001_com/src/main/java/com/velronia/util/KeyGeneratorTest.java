/*
 * Tests license-key generation and expiry formatting on LicenseKeys. A key signed for thirty days
 * ahead must verify, and two formatters, formatOffsetDays and formatDayOffset, are compared at the
 * current time of day, at half past midnight and at nine in the morning of the target day.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.util.Date;

import junit.framework.TestCase;

public class KeyGeneratorTest extends TestCase {
	private String generateTestKey() {
		LicenseKeys km = new LicenseKeys();
		// The expiry is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms ahead. That is above
		// Integer.MAX_VALUE, so the L suffixes keep the product in long arithmetic.
		return km.generateSignedKey(unnamed.D.k(""), 1, new Date(
				System.currentTimeMillis() + 30L * 24L * 3600L * 1000L), 1,
				unnamed.D.k(""));

	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testKeyExpiry() {
		LicenseKeys km = new LicenseKeys();
		assertTrue(km.verifyKey(generateTestKey(), unnamed.D.k(""),
				unnamed.D.k(""), 4));

		Date expiry = new Date(System.currentTimeMillis() + 30L * 24L * 3600L
				* 1000L);
		String expireInDays = km.formatOffsetDays(expiry, 1);
		// At the current time of day, thirty days on, both formatters must give the same text.
		assertEquals(km.formatDayOffset(expiry), expireInDays);

		// With Time
		expiry = new Date(System.currentTimeMillis() + 30L * 24L * 3600L * 1000L);
		Date keyExpiry;
		// Moves the expiry to 00:30 of the target day: startOfDay plus 30 × 60 × 1000 = 1,800,000
		// ms.
		keyExpiry = new Date(FileUtils.startOfDay(expiry.getTime())
				+ (30 * 60L * 1000L));
		expireInDays = km.formatOffsetDays(keyExpiry, 1);

		String todayPlus30Days = km.formatDayOffset(keyExpiry);
		// Just after midnight the two results differ by one, with formatOffsetDays one higher, so
		// both are parsed as integers before comparing.
		assertEquals(Integer.parseInt(todayPlus30Days), Integer
				.parseInt(expireInDays) - 1);

		// Time so as to test roll over
		expiry = new Date(System.currentTimeMillis() + 30L * 24L * 3600L * 1000L);
		// At 09:00 (startOfDay plus 32,400,000 ms) the two results must match again, checking the
		// roll-over between these times of day.
		keyExpiry = new Date(FileUtils.startOfDay(expiry.getTime())
				+ (9 * 3600L * 1000L));
		expireInDays = km.formatOffsetDays(keyExpiry, 1);
		todayPlus30Days = km.formatDayOffset(keyExpiry);
		assertEquals(todayPlus30Days, expireInDays);
	}
}
