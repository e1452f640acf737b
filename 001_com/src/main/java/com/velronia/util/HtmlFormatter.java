package com.velronia.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Formats existing HTML.
 */
public class HtmlFormatter {

    /**
     * Extracts everything between &lt;body&gt; and &lt;/body&gt; with correct formatting.
     */
    public String toBodyHtml(final String html) {
        final Document doc = Jsoup.parse(html);
        return doc.body().html();
    }
}
