/*
 * Checks that UserAccessData splits a stored record into lastAccessTime and flags, and expects
 * flags to be 0 for the second input.
 */
package com.velronia.wefmanager.users;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UserAccessDataTest {

	
	@Test
	public void test() {
		UserAccessData u =  new UserAccessData(StringDecoder.decode(""));
		Assert.assertEquals(123,u.lastAccessTime);
		Assert.assertEquals(456,u.flags);
		
		u =  new UserAccessData(StringDecoder.decode(""));
		Assert.assertEquals(123456,u.lastAccessTime);
		Assert.assertEquals(0,u.flags);

		// A blank string makes the constructor return early, so both fields keep Java's default of
		// 0.
		u =  new UserAccessData("");
		Assert.assertEquals(0,u.lastAccessTime);
		Assert.assertEquals(0,u.flags);
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
