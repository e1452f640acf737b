/*
 * JUnit 3 test case whose four test methods each call fail at once with a decoded message, so
 * running it reports four failures; setUp and tearDown only delegate to TestCase.
 */
package com.velronia.commons.mergetest;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PlaceholderTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testPendingCase() {
		this.fail( StringDecoder.decode(""));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPendingLarge() {
		this.fail( StringDecoder.decode(""));
	}

	public void testPendingSmall() {
		this.fail( StringDecoder.decode(""));
	}

	public void testPendingEmpty() {
		this.fail( StringDecoder.decode(""));
	}

}
