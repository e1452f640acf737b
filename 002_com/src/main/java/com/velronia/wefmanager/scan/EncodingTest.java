/*
 * JUnit test that runs three decoded inputs through collapseWhitespace on the shared MailScanner
 * instance. It asserts that each result equals a decoded expected string.
 */
package com.velronia.wefmanager.scan;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests MailScanner.collapseWhitespace
 */

public class EncodingTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testEncodingRoundTrip() {
		String test = StringDecoder.decode("");
		test = MailScanner.getInstance().collapseWhitespace( test );
		// Compares with equals inside assertTrue, so a mismatch reports only the decoded message,
		// not the two strings.
		Assert.assertTrue( StringDecoder.decode(""),
				test.equals( StringDecoder.decode("") ));
		
		String test2 = StringDecoder.decode("");
		test2 = MailScanner.getInstance().collapseWhitespace( test2 );
		Assert.assertTrue( StringDecoder.decode(""),
				test2.equals( StringDecoder.decode("") ));

		String test3 = StringDecoder.decode("");
		test3 = MailScanner.getInstance().collapseWhitespace( test3 );
		Assert.assertTrue( StringDecoder.decode(""),
				test3.equals( StringDecoder.decode("") ));
	}

}
