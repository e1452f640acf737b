/*
 * JUnit 3 test of CidrMatcher that checks six filter and text pairs, building a fresh matcher for
 * each one. The third and fifth pairs must not match, and the other four must match. setUp and
 * tearDown only call their superclass versions.
 */
package com.velronia.commons.net;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class WildcardMatcherTest extends TestCase {

	/*
	 *  (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 *  (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testMatching() {
		String filter, text;

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		// Each assertion uses a new CidrMatcher, so no pair depends on the state of another.
		assertTrue(new CidrMatcher(filter).matches(text));

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		assertTrue(new CidrMatcher(filter).matches(text));

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		assertFalse(new CidrMatcher(filter).matches(text));

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		assertTrue(new CidrMatcher(filter).matches(text));

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		assertFalse(new CidrMatcher(filter).matches(text));

		filter = StringDecoder.decode("");
		text = StringDecoder.decode("");
		assertTrue(new CidrMatcher(filter).matches(text));
	}
}
