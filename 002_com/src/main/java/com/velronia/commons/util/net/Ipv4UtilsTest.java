/*
 * JUnit 3 test case for the Ipv4Utils helpers: conversion of dotted text to a long, octet parsing,
 * address lookup, host-spec resolution, and host-pattern matching and normalization. Each test
 * takes its inputs and most expected values from StringDecoder.decode and compares them with what
 * Ipv4Utils returns. The test methods share no fields, so they can run in any order, and setUp and
 * tearDown only delegate to TestCase.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class Ipv4UtilsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testIpToLong() {
		
		StringDecoder.decode("");
		System.out.println(StringDecoder.decode(""));
		
		// dottedToLong declares the checked InvalidInputException, so each call is wrapped and a
		// rejected input becomes a test failure carrying the exception message.
		try {
			// The expected value is above Integer.MAX_VALUE (2147483647), so the converted address
			// has to be held as a long.
			assertEquals(3221225472L, Ipv4Utils.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			assertEquals(3232235776L, Ipv4Utils.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			assertEquals(3232235826L, Ipv4Utils.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			// The expected number is the same as in the check above, so two separately decoded
			// inputs must convert to the same value.
			assertEquals(3232235826L, Ipv4Utils.dottedToLong(StringDecoder.decode("")));
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
	}
	
	public void testCompareAddresses() {
		
		final String ip1 = StringDecoder.decode("");
		final String ip2 = StringDecoder.decode("");
		final String ip3 = StringDecoder.decode("");
		
		try {
			final long l1 = Ipv4Utils.parseIpv4Octets(ip1);
			final long l2 = Ipv4Utils.parseIpv4Octets(ip2);
			// The first two inputs must parse to equal numbers, and the third must differ from
			// them.
			assertEquals(l1, l2);
			assertTrue(Ipv4Utils.parseIpv4Octets(ip3) != l2);
			assertEquals(Ipv4Utils.parseIpv4Octets(StringDecoder.decode("")), Ipv4Utils.parseIpv4Octets(StringDecoder.decode("")));
			
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
	
	

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	public void testNullLookup() {
		String ret;
		
		// Assigning ret inside the assertion keeps the input for debugging. This case expects
		// toIpv4Address to return null.
		assertNull(Ipv4Utils.toIpv4Address(ret = StringDecoder.decode("")));
		
		// Here ret captures the lookup result so the next line can compare it with the expected
		// text.
		assertNotNull(ret = Ipv4Utils.toIpv4Address(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), ret);
		
		assertNotNull(ret = Ipv4Utils.toIpv4Address(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), ret);
		
		assertNotNull(ret = Ipv4Utils.toIpv4Address(StringDecoder.decode("")));
		assertEquals("", ret);
	}
		
	public void testContains() {
		
		// resolveHostSpec is an instance method, so a new Ipv4Utils is built for each call. The
		// result only has to appear inside the expected text.
		assertTrue(StringDecoder.decode("").contains(new Ipv4Utils().resolveHostSpec(StringDecoder.decode(""))));
		
		// Only the result as shortened by FileUtil2.truncate with 4 has to appear in the expected
		// text.
		assertTrue(StringDecoder.decode("").contains(FileUtil2.truncate(new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")), 4)));
		
		assertTrue(StringDecoder.decode("").contains(new Ipv4Utils().resolveHostSpec(StringDecoder.decode(""))));
		
		// These checks require exact equality with the resolved value instead of containment.
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));
		
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));
		
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));
		
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));
		
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));
		
		assertEquals(StringDecoder.decode(""), new Ipv4Utils().resolveHostSpec(StringDecoder.decode("")));		
	}
	
	public void testBooleanResults() {
		
		assertTrue(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		
		assertFalse(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertFalse(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""),StringDecoder.decode("")));
		assertTrue(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), StringDecoder.decode("")));
		assertFalse(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""),StringDecoder.decode("")));
		// A null host or a null pattern must make matchesHostPattern return false rather than
		// throw.
		assertFalse(Ipv4Utils.matchesHostPattern(null, StringDecoder.decode("")));
		assertFalse(Ipv4Utils.matchesHostPattern(StringDecoder.decode(""), null));
		
		// normalizeHostPattern is called with both values of its boolean flag, and each result
		// must equal its expected string.
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), false));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), true));
		assertEquals(StringDecoder.decode(""), Ipv4Utils.normalizeHostPattern(StringDecoder.decode(""), true));
	}
}
