/*
 * JUnit 3 test case for MailMessage: it checks header editing on sample message files found under
 * testFile, and checks that writeSmtpData turns raw message bytes into SMTP DATA form. Each check
 * builds a fresh MailMessage from a file or a byte array, then compares what it writes or returns
 * with expected values. The byte cases cover dot-stuffing, CRLF line endings and the closing dot
 * line.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailEncodingTest extends TestCase {

	/**
	 * Base directory; the sample message files read by checkRoundTrip and checkEncodedFile are
	 * resolved against it.
	 */
	File testFile = new File(StringDecoder.decode(""));

	public void checkRoundTrip() {

		try {
			MailMessage m1, m2;
			m1 = new MailMessage(new File(testFile, StringDecoder.decode("")));
			// m2 is the same object as m1, so reading the header through m2 shows the change that
			// updateHeader made through m1.
			m2 = m1;

			String headerText = m1.getHeaderText();
			String subject = MailMessage.getHeaderValue(headerText, "");

			// The new value is the old subject with a prefix added; the call must report true or
			// the test fails.
			boolean updateHeader = m1.updateHeader("", StringDecoder.decode("") + subject, true);
			assertTrue(updateHeader);

			String newHtmlHeader = m2.getHeaderText();
			System.out.println(newHtmlHeader);
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void checkDotStuffing() {
		final int CR = 13;
		final int LF = 10;
		final int DOT = 46;

		// Input with no line ending still gets CRLF before the closing dot line, so three bytes
		// become eight.
		byte[] b1 = {'a', 'b', 'c'};
		byte[] b1_Expected = {'a', 'b', 'c', CR, LF, DOT, CR, LF};
		MailMessage m = new MailMessage(b1);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		m.writeSmtpData(baos);
		byte[] b1_Unload = baos.toByteArray();
		assertEquals(b1_Expected.length, b1_Unload.length);
		assertTrue(Arrays.equals(b1_Expected, b1_Unload));
		//////////////////////////////////////////////////

		byte[] b2 = {'a', 'b', 'c', CR, LF, DOT, 'e', 'f', 'g', CR, LF};
		// Traced: the dot after the first CRLF starts a line, so it is doubled; then the final
		// CRLF, the dot and CRLF follow, so 11 input bytes become 15.
		byte[] b2_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, 'e', 'f', 'g', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b2);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b2_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b3 = {'a', 'b', 'c', CR, LF};
		byte[] b3_Expected = {'a', 'b', 'c', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b3);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b3_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b4 = {'a', 'b', 'c', CR, LF, DOT, CR, LF};
		// A line holding only a dot becomes two dots, so the receiver does not take it as the end
		// of the data.
		byte[] b4_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b4);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b4_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b4b = {'a', 'b', 'c', CR, LF, DOT, CR, LF, 'x', 'y', 'z'};
		byte[] b4b_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, 'x', 'y', 'z', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b4b);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b4b_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b5 = {'a', 'b', 'c', DOT, 'x', CR, LF, 'x', 'y', 'z'};
		// A dot that does not start a line is not doubled
		byte[] b5_Expected = {'a', 'b', 'c', DOT, 'x', CR, LF, 'x', 'y', 'z', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b5);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b5_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b6 = {'a', 'b', 'c', CR, LF, DOT, CR, LF, 'x', 'y', 'z'};
		byte[] b6_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, 'x', 'y', 'z', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b6);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b6_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b7 = {'a', 'b', 'c', CR, LF, DOT, CR, LF, DOT, CR, LF, 'x', 'y', 'z'};
		byte[] b7_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 'x', 'y', 'z', CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b7);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b7_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b8 = {'a', 'b', 'c', CR, LF, DOT, CR, LF, DOT, CR, LF, 'x', 'y', 'z', CR, LF, CR, LF};
		// An empty line just before the end is kept as it is; only the closing dot line is added
		// after the last CRLF.
		byte[] b8_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 'x', 'y', 'z', CR, LF, CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b8);
		m.writeSmtpData(baos);
		assertTrue(Arrays.equals(b8_Expected, baos.toByteArray()));
		//////////////////////////////////////////////////

		byte[] b9 = {'a', 'b', 'c', LF, DOT, LF, DOT, LF, 'x', 'y', 'z', LF, LF};
		// Bare LF line breaks are written as CRLF, and dots at line start are still doubled, so
		// this output equals b8_Expected from the CRLF input.
		byte[] b9_Expected = {'a', 'b', 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, 'x', 'y', 'z', CR, LF, CR, LF, DOT, CR, LF};
		baos = new ByteArrayOutputStream();
		m = new MailMessage(b9);
		m.writeSmtpData(baos);
		byte[] b9_Found = baos.toByteArray();
		assertTrue(Arrays.equals(b9_Expected, b9_Found));

		/////////////////////////////////////////////////////////////////
		try {
			File tmp = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			File src = new File(StringDecoder.decode(""), StringDecoder.decode(""));

			FileOutputStream fos = new FileOutputStream(tmp);
			MailMessage message = new MailMessage(src);
			long len = message.writeSmtpData(fos);
			fos.close();
			// The written size must be larger than the file, because every byte case above shows
			// the closing dot line being added.
			assertTrue(len > src.length());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void checkEncodedFile() {
		try {
			MailMessage m1, m2;
			m1 = new MailMessage(new File(testFile, StringDecoder.decode("")));
			m2 = m1;

			String headerText = m1.getHeaderText();
			String subject = MailMessage.getHeaderValue(headerText, "");
			// formatHeader takes header text, a header name and a value, and returns new header
			// text, which must not be null.
			String formattedHeader = m1.formatHeader(headerText, "", StringDecoder.decode("") + subject, true);
			assertNotNull(formattedHeader);

			// The result of the first call is passed back in, so the second change is made on top
			// of the first.
			formattedHeader = m1.formatHeader(formattedHeader, StringDecoder.decode(""), StringDecoder.decode(""), true);
			System.out.println(formattedHeader);
		} catch (FileNotFoundException e) {
			fail(e.getMessage());

		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
