/*
 * Tests MailHeaderReader against sample mail files. Each case builds a reader for one file,
 * fetches a raw header by pattern, and asserts that the header exists. It then checks the address
 * the reader derives, either through getReceivedIp or through extractAddress on the returned
 * header.
 */
package com.velronia.mail.test;


import com.velronia.commons.util.FileUtil2;
import java.io.File;

import junit.framework.TestCase;

public class FileReaderTest extends TestCase {

	/*
	 * Class under test for String getRawHeader(String)
	 */
	public void testLookupMissing() {
		File sourceDir = new File(unnamed.D.k(""));
		File sourceFile = new File(sourceDir, unnamed.D.k(""));
		// The reader takes its file in the constructor, so every further file below gets a new
		// reader instead of reusing this one.
		MailHeaderReader reader = new MailHeaderReader(sourceFile);

		String result, pattern = unnamed.D.k("");
		assertNotNull(result = reader.getRawHeader(pattern));
		// For this first file the received IP must equal the expected string exactly.
		assertEquals(unnamed.D.k(""), reader.getReceivedIp()); 

		sourceFile = new File(sourceDir, unnamed.D.k(""));
		reader = new MailHeaderReader(sourceFile);

		pattern = unnamed.D.k("");
		assertNotNull(result = reader.getRawHeader(pattern));
		// The second file still yields a matching header, yet no received IP is found in it, so
		// null is the expected result.
		assertNull(reader.getReceivedIp());
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLookup() {
		File sourcePath = new File(unnamed.D.k(""));
		
		File mailFile = new File(sourcePath, unnamed.D.k(""));
		MailHeaderReader reader = new MailHeaderReader(mailFile);

		String result, pattern = unnamed.D.k(""), expectedAddress;
		assertNotNull(result = reader.getRawHeader(pattern));
		// The expected value is first confirmed to be an IP address, so a malformed expectation
		// fails here rather than in the comparison that follows.
		assertTrue(FileUtil2.isIpAddress(expectedAddress = unnamed.D.k(""), true));
		assertEquals(expectedAddress, reader.extractAddress(result));

		mailFile = new File(sourcePath, unnamed.D.k(""));
		reader = new MailHeaderReader(mailFile);

		pattern = unnamed.D.k("");
		assertNotNull(result = reader.getRawHeader(pattern));
		// Later cases only compare extractAddress output and skip the IP-format check done for the
		// first file.
		assertEquals(expectedAddress = unnamed.D.k(""), reader.extractAddress(result));

		mailFile = new File(sourcePath, unnamed.D.k(""));
		reader = new MailHeaderReader(mailFile);

		pattern = unnamed.D.k("");
		assertNotNull(result = reader.getRawHeader(pattern));
		assertEquals(expectedAddress = unnamed.D.k(""), reader.extractAddress(result));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
