/*
 * JUnit test of PasswordValidator.validate with a shared count of 31: four decoded inputs must
 * give a non-null result and five must give null. Each assertion calls validate twice with the
 * same arguments, using the first result as the failure message and the second as the checked
 * value.
 */
package com.velronia.sradef.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class LookupTest {
	
	@After
	public void tearDown() throws Exception { }
	
	@Before
	public void setUp() throws Exception {}
	
	@Test
	public void testLookup() {
		int cnt = 31;
		PasswordValidator dnp = new PasswordValidator();		
		
		Assert.assertNotNull(dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNotNull(dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNotNull(dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNotNull(dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));

		// From here the expected outcome flips: each of these five inputs must make validate
		// return null.
		Assert.assertNull   (dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNull   (dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNull   (dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNull   (dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
		Assert.assertNull   (dnp.validate(StringDecoder.decode(""), cnt), dnp.validate(StringDecoder.decode(""), cnt));
	}
}
