/*
 * Checks that AccentStripper.normalizeToAscii throws VelroniaException for the first input and
 * returns the expected string for the next two. setUp and tearDown only call the TestCase
 * versions.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Test cases for the AccentStripper class
 */
public class AccentStripperTest extends TestCase {

	public void testLookup() {
		AccentStripper as = new AccentStripper();
		String ret = ""; //$NON-NLS-1$
		String input = StringDecoder.decode("");
		String expected = ""; //$NON-NLS-1$
		try {
			ret = as.normalizeToAscii(input);
			// Reached only when no exception is thrown, so accepting the first input fails the
			// test.
			fail(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			// ignore
		}
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		try {
			ret = as.normalizeToAscii(input);
		} catch (VelroniaException e) {
			// A VelroniaException fails the test with its message, so assertEquals below runs only
			// after a successful call.
			fail(e.getMessage());
		}
		assertEquals(expected, ret);
		
		input = StringDecoder.decode("");
		expected = StringDecoder.decode("");
		try {
			// ret and expected are reassigned before each assertion, so each check sees only the
			// latest call.
			ret = as.normalizeToAscii(input);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		assertEquals(expected, ret);
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
