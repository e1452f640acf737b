/*
 * Writes a mail with JavaMail and checks that MailHeaderParser, built from the file, reads its
 * subject and headers back. It also checks that a file that cannot be read leaves the parser
 * unloaded instead of throwing.
 */
package com.velronia.commons.net.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailHeaderParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stored mail's headers are read back from its file; a missing file leaves the parser unloaded. */
	@Test
	public void readsHeadersOfStoredMail() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("alice@example.test"));
		message.setSubject("Quarterly report");
		// Two headers share the name Received; the checks below require getHeaderValue to hold
		// both values, not just one.
		message.addHeader("Received", "from a.example.test by b.example.test");
		message.addHeader("Received", "from c.example.test by a.example.test");
		message.setText("body");
		message.saveChanges();
		File file = tmp.newFile("stored.eml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			message.writeTo(out);
		}

		MailHeaderParser parser = new MailHeaderParser(file);
		assertTrue(parser.isLoaded());
		assertEquals("Quarterly report", parser.getSubject());
		// The address was set without a personal name, so the raw From value is just the address.
		assertEquals("alice@example.test", parser.getRawHeader("From"));
		assertTrue(parser.getHeaderValue("Received").contains("c.example.test"));
		assertTrue(parser.getHeaderValue("Received").contains("b.example.test"));
		// An absent header gives null, not an empty string.
		assertNull(parser.getRawHeader("X-Missing"));

		// The constructor does not throw for a missing file; isLoaded is the only sign of failure.
		assertFalse(new MailHeaderParser(new File(tmp.getRoot(), "missing.eml")).isLoaded());
	}
}
