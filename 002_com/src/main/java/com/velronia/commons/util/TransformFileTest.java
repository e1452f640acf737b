/*
 * Rewrites one file's contents with HtmlAttributeRewriter. Its converter checks the lowercased
 * value against two prefixes and, on a match, returns a fixed prefix followed by
 * FileUtil2.mirrorCharPairs of the original value; any other value passes through unchanged. The
 * result is written to a second file.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class TransformFileTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testTransformFile() {
		
		String filename = StringDecoder.decode("");
		try {
			String contents = FileUtils.readFileAsString(filename);
			
			String transformedContents = new HtmlAttributeRewriter().rewrite(contents, new StringConverter() {
				@Override
				public String convert(String input) {
					// A null value becomes an empty string rather than null.
					if(input == null)
						return "";
					
					if(input.toLowerCase().startsWith(StringDecoder.decode("")) || input.toLowerCase().startsWith(StringDecoder.decode("")))
						return new StringBuilder(StringDecoder.decode("")).append(FileUtil2.mirrorCharPairs(input)).toString();
					else
						return input;
				}
			});
			// The comparison ignores case, so output that differs only in letter case fails this
			// check.
			assertTrue(! contents.equalsIgnoreCase(transformedContents));

			FileUtils.writeFile(new File(StringDecoder.decode(""), StringDecoder.decode("")), transformedContents);
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
