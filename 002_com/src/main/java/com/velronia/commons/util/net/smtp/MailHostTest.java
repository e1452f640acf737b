/*
 * JUnit 3 test that builds ServerAddress from four host strings, each with port 25, and checks the
 * host and port fields of the result.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailHostTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testHostParsing() {
		ServerAddress m = new ServerAddress(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), m.host);
		// The port is compared as text by concatenating it to an empty string, so the expected
		// value is a string too.
		assertEquals(StringDecoder.decode(""), "" + m.port);

		m = new ServerAddress(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), m.host);
		assertEquals(StringDecoder.decode(""), "" + m.port);
		
		m = new ServerAddress(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), m.host);
		assertEquals(StringDecoder.decode(""), "" + m.port);
		
		m = new ServerAddress(StringDecoder.decode(""), 25);
		assertEquals(StringDecoder.decode(""), m.host);
		assertEquals(StringDecoder.decode(""), "" + m.port);
	}
}
