/*
 * Tests HtmlExtractor against two files read from disk. The first file must yield one default
 * attribute value and two collected comments containing given text. For the second file,
 * applyCommentParams fills values into a list of name/value pairs, which the test then reads back.
 * An IOException is printed and ends the method without a JUnit failure.
 */
package com.velronia.commons.util;

import com.velronia.sradef.client.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class QueryStringTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParseQueryString() {
		try {
			
			// Parse the query string
			String contents = FileUtils.readFileAsString(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			
			HtmlExtractor extractor = new HtmlExtractor(contents);
			
			assertEquals(1, extractor.getDefaultAttributeValues().size()); // Only one name/value is expected.
			
			List<String> commentBlock = extractor.collectComments();
			assertEquals(2, commentBlock.size());
			assertTrue(commentBlock.get(0).contains(StringDecoder.decode("")));
			assertTrue(commentBlock.get(1).contains(StringDecoder.decode("")));
			
			
			// Parse SSI include file
			contents = FileUtils.readFileAsString(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			
			extractor = new HtmlExtractor(contents);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Both pairs start with empty values, and applyCommentParams must set them on these
			// same objects, because the asserts below read them back from params.
			params.add(new NameValuePair(StringDecoder.decode(""), ""));
			params.add(new NameValuePair(StringDecoder.decode(""), ""));
			
			extractor.applyCommentParams(params);
			
			// Indices 0 and 1 follow the order in which the pairs were added.
			assertEquals(StringDecoder.decode(""), params.get(0).getValue());
			assertEquals(StringDecoder.decode(""), params.get(1).getValue());
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}

}
