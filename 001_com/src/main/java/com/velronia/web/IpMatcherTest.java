/*
 * Builds a fresh IpMatcher for each of six range-or-address strings and asserts whether the paired
 * incoming address matches. The constructor resolves the range through InetAddress.getByName and
 * throws IllegalArgumentException if that fails. matches, by contrast, returns false for an
 * unresolvable incoming address.
 */
package com.velronia.web;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class IpMatcherTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMatches() {
		String rangeOrAddr = StringDecoder.decode("");
		String incoming = StringDecoder.decode("");

		// A new matcher is needed per case, as its address and prefix length are final.
		IpMatcher ipMatcher = new IpMatcher(rangeOrAddr);
		assertTrue(ipMatcher.matches(incoming));

		rangeOrAddr = StringDecoder.decode("");
		incoming = StringDecoder.decode("");

		ipMatcher = new IpMatcher(rangeOrAddr);
		assertTrue(ipMatcher.matches(incoming));

		rangeOrAddr = StringDecoder.decode("");
		incoming = StringDecoder.decode("");

		ipMatcher = new IpMatcher(rangeOrAddr);
		assertFalse(ipMatcher.matches(incoming));

		rangeOrAddr = StringDecoder.decode("");
		incoming = StringDecoder.decode("");

		ipMatcher = new IpMatcher(rangeOrAddr);
		assertTrue(ipMatcher.matches(incoming));

		rangeOrAddr = StringDecoder.decode("");
		incoming = StringDecoder.decode("");

		ipMatcher = new IpMatcher(rangeOrAddr);
		assertFalse(ipMatcher.matches(incoming));

		rangeOrAddr = StringDecoder.decode("");
		incoming = StringDecoder.decode("");

		ipMatcher = new IpMatcher(rangeOrAddr);
		assertTrue(ipMatcher.matches(incoming));
	}
}
