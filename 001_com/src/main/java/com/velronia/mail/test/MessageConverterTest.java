/*
 * Runs MessageConverter over a series of sample messages, each loaded through MailMessage. Cases
 * that should change are asserted non-null, and their bytes are written to the same outputFile.
 * Cases that need no conversion are asserted null. An IOException from reading or writing fails
 * the test with its message.
 */
package com.velronia.mail.test;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class MessageConverterTest extends TestCase {

	public void testConversion() {
		File sourcePath = new File(unnamed.D.k(""), unnamed.D.k(""));
		File outputFile = new File(unnamed.D.k(""), unnamed.D.k(""));

		// One converter serves every case, since convert keeps no state between calls.
		MessageConverter converter = new MessageConverter();

		File inputFile;
		byte[] bytes;
		MailMessage message;

		try {

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			bytes = converter.convert(message);
			// A non-null result means a plain text body or part was escaped into HTML and the
			// whole message was saved and serialised again.
			assertNotNull(bytes);

			// Each converted case writes to the same outputFile, so the file ends up holding the
			// output of whichever case wrote last.
			FileUtils.writeBytes(outputFile, bytes);

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			bytes = converter.convert(message);
			assertNotNull(bytes);

			FileUtils.writeBytes(outputFile, bytes);

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			bytes = converter.convert(message);
			assertNotNull(bytes);

			FileUtils.writeBytes(outputFile, bytes);

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			bytes = converter.convert(message);
			assertNotNull(bytes);

			FileUtils.writeBytes(outputFile, bytes);

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			// convert returns null for an HTML message, for a non-multipart message that is not
			// plain text, for a multipart whose first text part is HTML or that has no plain part,
			// and for any error, so this assertion cannot tell those cases apart.
			assertNull(bytes = converter.convert(message));

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			// The message is built inline here; the message variable keeps the previous case's
			// object.
			assertNull(bytes = converter.convert(new MailMessage(inputFile)));

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			assertNull(bytes = converter.convert(message));

			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			assertNull(bytes = converter.convert(message));
			
			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			message = new MailMessage(inputFile);
			bytes = converter.convert(message);
			// This later case is expected to convert again, so its output replaces the earlier
			// contents of outputFile.
			assertNotNull(bytes);

			FileUtils.writeBytes(outputFile, bytes);
			
			System.out.println(unnamed.D.k(""));
			inputFile = new File(unnamed.D.k(""), unnamed.D.k(""));
			// The last case must need no conversion; its result is not kept.
			assertNull(converter.convert(new MailMessage(inputFile)));
			
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
