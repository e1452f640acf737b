/*
 * Reads two HTML files from disk with FileUtils and checks what HtmlExtractor pulls out of each.
 * The first file must give exactly one source and two comments, each holding an expected piece of
 * text. The second fills a list of HeaderEntry objects through dispatchValues, and their values
 * are then compared by position. FileNotFoundException and IOException are caught and printed.
 */
package com.velronia.util;

import com.velronia.net.http.HeaderEntry;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class ArrayParseTest extends TestCase {

	public void testArrayParsing() {
		File file = null;
		try {
			file = new File(StringDecoder.decode(""),StringDecoder.decode(""));
			String html = FileUtils.readFileToString(file);
			HtmlExtractor extractor = new HtmlExtractor(html);
			
			// Check sources
			List<String> sources = extractor.getSources();
			assertEquals( 1, sources.size());
			
			
			// Check comments
			List<String> comments = extractor.getComments();
			assertEquals(2, comments.size());
			assertTrue (comments.get(0).contains(StringDecoder.decode("")));
			assertTrue (comments.get(1).contains(StringDecoder.decode("")));
			
			// Load a second file
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			html = FileUtils.readFileToString(file);
			
			// dispatch values
			extractor = new HtmlExtractor(html);
			List<HeaderEntry> headers = new ArrayList<HeaderEntry>();
			// Both entries start with empty values; dispatchValues must fill them, and the
			// assertions below read them back in insertion order.
			headers.add(new HeaderEntry(StringDecoder.decode(""),""));
			headers.add(new HeaderEntry(StringDecoder.decode(""),""));
			
			extractor.dispatchValues(headers);
			assertEquals(StringDecoder.decode(""), headers.get(0).getValue());
			assertEquals(StringDecoder.decode(""), headers.get(1).getValue());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
