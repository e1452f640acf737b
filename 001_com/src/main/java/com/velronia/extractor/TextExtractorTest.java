/*
 * Runs both extractors end to end on fixed inputs and prints the normalized text. It only asserts
 * success, so the output itself must be checked by eye.
 */
package com.velronia.extractor;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests the FileExtractor and the DirectoryExtractor
 * */
public class TextExtractorTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testExtraction() {
		{
			// extract unpacks the archive and then calls FileExtractor.extractText. A missing
			// input gives FILE_NOT_FOUND, which fails this assertion.
			ExtractResult er = new FileExtractor().extract(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			assertTrue(er.isSuccess());
			
			System.out.println(er.getText());
		}

		System.out.println();
		System.out.println();

		{
			ExtractResult er = new DirectoryExtractor().extract(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			assertTrue(er.isSuccess());
			
			System.out.println(er.getText());
		}
	}
	

}
