/*
 * Runs each extractor on a sample input and requires a successful result, printing the result
 * message.
 */
package com.velronia.commons.textextractor;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class TextExtractorTest extends TestCase {

	public void testExtract() {
		ExtractionResult result = new FileTextExtractor().extract(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(result.isSuccess());
		System.out.println(result.getMessage());
		
		// The blank lines only separate the two printed messages.
		System.out.println();
		System.out.println();
		
		// The same result variable is reused for the archive case.
		result = new ArchiveTextExtractor().extract(new File(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(result.isSuccess());
		System.out.println(result.getMessage());
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	protected void setUp() throws Exception {
		super.setUp();
	}
}
