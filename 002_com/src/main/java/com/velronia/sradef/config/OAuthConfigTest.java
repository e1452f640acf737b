/*
 * Checks with JUnit that the OAuth settings file exists and that the singleton's loaded client
 * secret equals an expected value.
 */
package com.velronia.sradef.config;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OAuthConfigTest {
	
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testSaveOAuthConfig() {
		
		Assert.assertTrue(OAuthConfig.getInstance().getConfigFile().exists());
		// The secret comes from the first getInstance load, so later changes to the file are not
		// seen here.
		Assert.assertEquals(StringDecoder.decode(""), OAuthConfig.getInstance().getClientSecret());
	}

}
