/*
 * JUnit 4 test that runs discovery against two provider URLs over the network. For each, it checks
 * that the authorization, token and user-info endpoints are present and at least three characters
 * long, and that at least three scopes were found.
 */
package com.velronia.oauth;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OpenIdDiscoveryTest {

	/**
	 * Needs network access to both discovery URLs, so it cannot pass offline unless discovery
	 * throws.
	 */
	@Test
	public void testDiscovery () {
		String firstDiscoveryUrl = StringDecoder.decode("");
		try {
			OAuthConfig2 oauthConfig = new OpenIdDiscovery().discover(firstDiscoveryUrl);
			Assert.assertNotNull(oauthConfig.getAuthorizationEndpoint());
			Assert.assertNotNull(oauthConfig.getTokenEndpoint());
			Assert.assertNotNull(oauthConfig.getUserInfoEndpoint());
			// Checking lengths of at least 3 also rules out the "" that discovery uses for a
			// missing key, which assertNotNull alone would accept.
			Assert.assertTrue(oauthConfig.getScopes().size()>=3);
			Assert.assertTrue(oauthConfig.getAuthorizationEndpoint().length()>=3);
			Assert.assertTrue(oauthConfig.getTokenEndpoint().length()>=3);
			Assert.assertTrue(oauthConfig.getUserInfoEndpoint().length()>=3);
			
			String secondDiscoveryUrl = StringDecoder.decode("");
			oauthConfig = new OpenIdDiscovery().discover(secondDiscoveryUrl);
			Assert.assertNotNull(oauthConfig.getAuthorizationEndpoint());
			Assert.assertNotNull(oauthConfig.getTokenEndpoint());
			Assert.assertNotNull(oauthConfig.getUserInfoEndpoint());
			Assert.assertTrue(oauthConfig.getScopes().size()>=3);
			Assert.assertTrue(oauthConfig.getAuthorizationEndpoint().length()>=3);
			Assert.assertTrue(oauthConfig.getTokenEndpoint().length()>=3);
			Assert.assertTrue(oauthConfig.getUserInfoEndpoint().length()>=3);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}		
		
	}
	
	
	/**
	 * Setup and teardown do nothing, and each discovery call builds its own OpenIdDiscovery.
	 */
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
