/*
 * JUnit 3 test that builds SmtpReply objects from fixed strings and checks which are valid and how
 * one reply is classified.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SmtpReplyTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Null and empty input must both give an invalid reply rather than an exception; the last
	 * reply must be a persistent transient failure with reply type 1 and length 8.
	 */
	public void testReplyParsing() {
		// Testing some sample values
		assertTrue( new SmtpReply( StringDecoder.B("")).isValid());
		assertTrue( new SmtpReply( StringDecoder.B("")).isValid());
		assertFalse( new SmtpReply( StringDecoder.B("")).isValid());
		assertFalse( new SmtpReply( StringDecoder.B("")).isValid());
		assertFalse( new SmtpReply( StringDecoder.B("")).isValid());
		assertFalse( new SmtpReply( null).isValid());
		assertFalse( new SmtpReply( "").isValid());
		SmtpReply reply = new SmtpReply( StringDecoder.B(""));
		assertEquals( SmtpReply.ClassType.PERSISTENT_TRANSIENT_FAILURE, reply.getClassType());
		assertEquals( 1, reply.getReplyType());
		assertEquals( 8, reply.getLength());
	}
}
