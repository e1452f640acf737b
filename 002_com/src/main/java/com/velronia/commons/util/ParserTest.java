/*
 * Round-trip test for LicenseKeyGenerator: a generated key is parsed back, parseKey must return 1,
 * and the StringBuffer out-parameters must hold the same organization, an empty server, 50
 * accounts and 3 trial days. The product buffer is filled but not checked, and the key is printed.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class ParserTest extends TestCase {

	private static final String SAMPLE_TEXT = "Northwind Traders";
	private static final String EMPTY_TEXT = "";
	
	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testParse() {
		LicenseKeyGenerator gen = new LicenseKeyGenerator();
		String key = gen.generateKey(SAMPLE_TEXT, EMPTY_TEXT, 50, 3, true);
		StringBuffer organization = new StringBuffer();
		StringBuffer server = new StringBuffer();
		StringBuffer product = new StringBuffer();
		StringBuffer accountsStr = new StringBuffer();
		StringBuffer trialDaysStr = new StringBuffer();
		assertEquals (1, gen.parseKey(key, organization, server, product, accountsStr, trialDaysStr));
		assertEquals (SAMPLE_TEXT, organization.toString());
		assertEquals (EMPTY_TEXT, server.toString());
		assertEquals (50, Integer.parseInt(accountsStr.toString()));
		assertEquals (3, Integer.parseInt(trialDaysStr.toString()));
		System.out.println(key);
	}
	
	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
