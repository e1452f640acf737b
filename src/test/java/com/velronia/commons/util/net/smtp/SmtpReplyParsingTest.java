/*
 * Parses the enhanced status code that follows an SMTP reply's three-digit code.
 */
package com.velronia.commons.util.net.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The enhanced status code that SmtpAddressVerifier reads a greylisting reply by: class, subject and detail.
 */
public class SmtpReplyParsingTest {

	@Test
	public void readsTheStatusCodeAfterTheReplyCode() {
		SmtpReply reply = new SmtpReply("450 4.2.1 Mailbox busy, try later");
		// In 4.2.1, class 4 maps to a persistent transient failure, subject 2 comes back from
		// getReplyType and detail 1 from getLength. Class 5 maps to a permanent failure.
		assertEquals(SmtpReply.ClassType.PERSISTENT_TRANSIENT_FAILURE, reply.getClassType());
		assertEquals(2, reply.getReplyType());
		assertEquals(1, reply.getLength());
		assertEquals(SmtpReply.ClassType.PERMANENT_FAILURE, new SmtpReply("550 5.1.1 no such user").getClassType());
		// Class 3 is not accepted, and a reply with no status code after 250 is not valid either.
		assertFalse(new SmtpReply("450 3.2.1 odd class").isValid());
		assertFalse(new SmtpReply("250 OK").isValid());
	}
}
