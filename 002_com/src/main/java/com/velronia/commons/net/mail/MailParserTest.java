/*
 * Runs a series of mail files through PlainToHtmlConverter, building one MailMessage per file, and
 * checks which ones convert. Cases that expect a non-null result write the bytes to one output
 * file. Cases that expect null write nothing. Any IOException along the way fails the test with
 * its message.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class MailParserTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParseMessages() {

		File f = new File("", "");

		// Every non-null conversion result is written to this same file.
		File outputFile = new File("", "");
		PlainToHtmlConverter pfh = new PlainToHtmlConverter();

		try {

			System.out.println("");
			File file = new File("", "");
			byte b[] = pfh.convert(new MailMessage(file));
			assertNotNull(b);
			FileUtil2.writeFile(outputFile, b);

			System.out.println("");
			file = new File("", "");
			b = pfh.convert(new MailMessage(file));
			assertNotNull(b);
			FileUtil2.writeFile(outputFile, b);

			System.out.println("");
			file = new File("", "");
			b = pfh.convert(new MailMessage(file));
			assertNotNull(b);
			FileUtil2.writeFile(outputFile, b);

			System.out.println("");
			file = new File("", "");
			b = pfh.convert(new MailMessage(file));
			assertNotNull(b);
			FileUtil2.writeFile(outputFile, b);

			System.out.println("");
			file = new File("", "");
			b = pfh.convert(new MailMessage(file));
			// Null is expected here, so the write step is left out.
			assertNull(b);

			System.out.println("");
			file = new File("", "");
			b = pfh.convert(new MailMessage(file));
			assertNull(b);

			System.out.println("");
			file = new File("", "");
			MailMessage amm = new MailMessage(file);
			b = pfh.convert(amm);
			assertNull(b);

			System.out.println("");
			file = new File("", "");
			amm = new MailMessage(file);
			b = pfh.convert(amm);
			assertNull(b);

			System.out.println("");
			file = new File("", "");
			amm = new MailMessage(file);
			b = pfh.convert(amm);
			assertNotNull(b);
			FileUtil2.writeFile(outputFile, b);

			System.out.println("");
			file = new File("", "");
			amm = new MailMessage(file);
			b = pfh.convert(amm);
			assertNull(b);

		} catch (IOException e) {
			fail(e.getMessage());
		}

	}
}
