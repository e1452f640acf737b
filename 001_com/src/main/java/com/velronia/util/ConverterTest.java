/*
 * Unit tests for the baseKey and labelForKey methods of the HitTracker singleton. Each case passes
 * a fixed input and compares the returned string with an expected one. Both tests use the shared
 * instance from getInstance, so any state it keeps carries across cases and tests.
 */
package com.velronia.util;

import junit.framework.TestCase;

import strings.StringDecoder;

public class ConverterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testNullAndEmpty() {
		String input = StringDecoder.decode("");
		String output = HitTracker.getInstance().baseKey(input);
		assertEquals(StringDecoder.decode(""), output);

		input = StringDecoder.decode("");
		output = HitTracker.getInstance().baseKey(input);
		assertEquals(StringDecoder.decode(""), output);

		// A null key must come back as an empty string, not as null and not as an exception.
		input = null;
		output = HitTracker.getInstance().baseKey(input);
		String expected = "";
		assertEquals("", output);
	}


	public void testConvert() {
		String input = StringDecoder.decode("");
		String output = HitTracker.getInstance().labelForKey(input);
		assertEquals(StringDecoder.decode(""), output);
		
		input = StringDecoder.decode("");
		assertEquals("", HitTracker.getInstance().labelForKey(input));

		input = StringDecoder.decode("");
		output = HitTracker.getInstance().labelForKey(input);
		String expected = "";
		assertEquals("", output);
	}


	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
