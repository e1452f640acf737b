/*
 * JUnit 4 test checking that Buy.validateSerial returns false both with a system property set and
 * after it is removed.
 */
package com.velronia.wefmanager.handler;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

import unnamed.StringDecoder;

public class BuyTest {
	
	@org.junit.Test
	public void testIsGrandfathered() {
		Buy buy = new Buy();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertFalse(buy.validateSerial());
		
		// Removing the property rather than blanking it tests the unset case and leaves no
		// property behind for later tests.
		System.getProperties().remove(StringDecoder.decode(""));
		Assert.assertFalse(buy.validateSerial());
	}
	
	@Before
	public void setUp() throws Exception {}
	
	@After
	public void tearDown() throws Exception {}

}
