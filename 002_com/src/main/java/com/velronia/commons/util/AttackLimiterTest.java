package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AttackLimiterTest extends TestCase {

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * This basically runs a test to ensure that the number of attempts continue to go up
	 */
	public void testAttemptCounting() {
		String IP = StringDecoder.decode("");

		int attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(1, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(2, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(3, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(4, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(5, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(6, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(7, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(8, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(9, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(10, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));

		attempts = AttackLimiter.getInstance().recordAttempt(IP, AttackLimiter.AttackerType.atSmtp420);
		assertEquals(11, attempts);
		assertEquals(false, AttackLimiter.getInstance().isBlocked(IP));
	}
}
