/*
 * JUnit test that calls PasswordPolicy.validate with a series of inputs, each with 31 as the
 * second argument.
 */
package com.velronia.sradef.backup;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ItemLookupTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testRecordLookup() { 
		PasswordPolicy p = new PasswordPolicy();
		// With JUnit's two-argument form, the first validate result is only the failure message,
		// and the second is the value checked; these four expect a non-null result.
		Assert.assertNotNull( p.validate(StringDecoder.decode(""), 31), p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNotNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNotNull(p.validate( StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNotNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		// From here on, each of the five checks expects validate to return null.
		Assert.assertNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNull( p.validate( StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
		Assert.assertNull( p.validate(StringDecoder.decode(""), 31),p.validate(StringDecoder.decode(""), 31 ));
	}

}
