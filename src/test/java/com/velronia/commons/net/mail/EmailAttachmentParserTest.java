/*
 * Builds MIME messages with JavaMail, writes them to files and checks
 * EmailAttachmentParser.listAttachments on them. It returns one MailPart per body part, in order,
 * and adds each multipart boundary it meets to the list passed in. A single-part mail yields
 * neither parts nor boundaries.
 */
package com.velronia.commons.net.mail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailAttachmentParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The parts of a stored multipart mail are listed and its boundary is collected; a plain mail has none. */
	@Test
	public void listsPartsOfStoredMail() throws Exception {
		// Two parts: plain text first, then a CSV attachment at index 1.
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see the data below");
		MimeBodyPart data = new MimeBodyPart();
		data.setDataHandler(new DataHandler(new ByteArrayDataSource("1,2,3", "text/csv")));
		multipart.addBodyPart(text);
		multipart.addBodyPart(data);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setSubject("data");
		message.setContent(multipart);
		// saveChanges fixes the Content-Type, including the generated boundary, before writeTo.
		// Without it the stored file and getContentType could disagree.
		message.saveChanges();
		File file = tmp.newFile("stored.eml");
		try (FileOutputStream out = new FileOutputStream(file)) {
			message.writeTo(out);
		}

		List<String> boundaries = new ArrayList<String>();
		List<MailPart> parts = new EmailAttachmentParser().listAttachments(file, boundaries);
		assertEquals(1, boundaries.size());
		// JavaMail generates the boundary, so its only known value is inside the message's
		// Content-Type header.
		assertTrue(message.getContentType().contains(boundaries.get(0)));
		assertEquals(2, parts.size());
		// mimePart of the second entry is the CSV part, so parts keep the order they had in the
		// message.
		assertTrue(parts.get(1).mimePart.getContentType().startsWith("text/csv"));

		MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
		plain.setText("no parts");
		plain.saveChanges();
		File plainFile = tmp.newFile("plain.eml");
		try (FileOutputStream out = new FileOutputStream(plainFile)) {
			plain.writeTo(out);
		}
		// listAttachments appends to the list; without clearing it, the first mail's boundary
		// would still be there when the check below runs.
		boundaries.clear();
		assertTrue(new EmailAttachmentParser().listAttachments(plainFile, boundaries).isEmpty());
		assertTrue(boundaries.isEmpty());
	}
}
