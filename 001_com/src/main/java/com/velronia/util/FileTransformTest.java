/*
 * Round-trip test for HtmlFormatter.toBodyHtml. It reads a text file through FileUtils.read,
 * converts the text, and writes the result with FileUtils.write. It then checks that each of a set
 * of substrings occurs as often in the output as in the input, so the conversion must neither add
 * nor drop occurrences of those substrings.
 */
package com.velronia.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

import strings.StringDecoder;

public class FileTransformTest extends TestCase {

	public void testTransform() {
		// All steps run in one try block. The paths are built, the input is read and converted,
		// and the result is written before any assertion, so the output file exists for inspection
		// even when a count check fails.
		try {
			
			// INPUT FILE
			File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

			// OUTPUT FILE
			File outFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));

			// READ INPUT FILE
			String out = FileUtils.read(file, "");

			// TRANSFORM INPUT
			String transformed = new HtmlFormatter().toBodyHtml(out);

			// WRITE OUTPUT
			FileUtils.write(outFile, transformed);
			
			
			// countMatches counts non-overlapping occurrences. The output's count is passed as the
			// expected value, so 3 matches in the input and 2 in the output are reported as
			// expected 2 but was 3.
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
						 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
					 	 StringUtils.countMatches(out, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(transformed, ""), 
				 	 	 StringUtils.countMatches(out, ""));
			assertEquals(StringUtils.countMatches(transformed, ""), 
	 	 	 	 		 StringUtils.countMatches(out, ""));
			assertEquals(StringUtils.countMatches(transformed, StringDecoder.decode("")), 
	 	 	 	 		 StringUtils.countMatches(out, StringDecoder.decode("")));

		} catch (IOException e) {
			// An IOException from reading or writing becomes a test failure carrying its message,
			// rather than a test error.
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
