/*
 * Checks the string transforms of the HitTracker singleton against fixed expected values. The
 * checks include that baseKey maps null to an empty string and that levelOf returns an empty
 * string for two inputs.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StringCodecTest extends TestCase {	
	
	public void checkTransform()
	{
		String input = StringDecoder.B("");
		String output = HitTracker.getInstance().baseKey(input);
		assertEquals(StringDecoder.B(""), output);

		input = StringDecoder.B("");
		output = HitTracker.getInstance().baseKey(input);
		assertEquals(StringDecoder.B(""), output);
		
		output = HitTracker.getInstance().baseKey(null);
		assertEquals("",output);
	}
	
	public void checkTransformAlternate()
	{
		String input = StringDecoder.B("");
		String output = HitTracker.getInstance().levelOf(input);
		assertEquals(StringDecoder.B(""), output);

		input = StringDecoder.B("");
		output = HitTracker.getInstance().levelOf(input);
		assertEquals("", output);
		
		input = StringDecoder.B("");
		output = HitTracker.getInstance().levelOf(input);
		assertEquals("", output);

	}
	
	/**
	 * setUp and tearDown only defer to TestCase, so no fixture is built.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
