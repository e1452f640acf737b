/*
 * Parses HTML with jsoup and returns the body's inner HTML.
 */
package com.velronia.commons.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlNormalizer {
	public String normalizeHtml(String a) {
	    Document doc = Jsoup.parse(a);
	    return doc.body().html();
	}

}
