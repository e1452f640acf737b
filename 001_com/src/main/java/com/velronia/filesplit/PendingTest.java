/*
 * Four JUnit 3 test methods each call fail unconditionally, so every run of this class reports
 * four failures.
 */
package com.velronia.filesplit;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class PendingTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testOne() {

		fail(StringDecoder.decode(""));
	}
	public void testTwo() {
		fail(StringDecoder.decode(""));
	}
	public void testThree() {

		fail(StringDecoder.decode(""));
	}
	public void testFour() {
		fail(StringDecoder.decode(""));
	}

}
