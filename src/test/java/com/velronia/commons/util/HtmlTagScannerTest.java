/*
 * Checks that HtmlTagScanner returns the named attribute's value from every matching tag, in
 * document order, and skips tags of any other name.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HtmlTagScannerTest {

	@Test
	public void collectsTheAttributeOfEveryMatchingTag() throws Exception {
		String html = "<html><body><a href=\"one.html\">1</a><img src=\"x.png\"><A HREF=\"two.html\">2</A></body></html>";
		// The upper-case A and HREF are found as well, so tag and attribute names match regardless
		// of case.
		assertEquals(Arrays.asList("one.html", "two.html"), new HtmlTagScanner().extractAttributeValues(html, "a", "href"));
		assertEquals(Arrays.asList("x.png"), new HtmlTagScanner().extractAttributeValues(html, "img", "src"));
	}
}
