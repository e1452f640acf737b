/*
 * Two JUnit tests load an HTML file into an HtmlDocument: one sanitizes attributes and prints the
 * cleaned HTML, the other rewrites URLs and asserts that the cleaned output contains the new URL.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HdTest extends TestCase {
	public void testHdOutput () {
		try {
			File file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
			String str =  FileUtils.readFileAsString(file);
			HtmlDocument hd = new HtmlDocument (str);
			hd.sanitizeAttributes (StringDecoder.decode(""));

			String xhtml = hd.getCleanHtml();
			System.out.println (xhtml);
		} catch (IOException e) {
			// An IOException only prints a trace here, so an unreadable input file does not fail
			// this test, unlike testHdContains.
			e.printStackTrace();
		}
	}

	public void testHdContains () {
		try {
			File file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
			String str =  FileUtils.readFileAsString(file);
			HtmlDocument hd = new HtmlDocument (str);

			String newUrl = StringDecoder.decode("");
			hd.rewriteUrls(newUrl);
			String xhtml = hd.getCleanHtml();

			assertTrue(xhtml, xhtml.contains(newUrl));
			
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}
}
