package com.velronia.util;

import com.velronia.logging.Logger2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 * Utility class for parsing HTML and rewriting an attribute of selected elements.
 */
public class HtmlAttributeRewriter {

    /**
     * Rewrites an attribute of the selected HTML elements using the given StringTransformer.
     * If anything fails, the input is returned unchanged.
     *
     * @param html The HTML content to process
     * @param transformer The transformer to apply to each attribute value
     * @return The modified HTML content
     */
    public String rewriteAttributes(String html, StringTransformer transformer) {
        try {
            Document doc = Jsoup.parse(html);
            Elements links = doc.select(StringDecoder.decode("")); //$NON-NLS-1$
            for (int i = 0; i < links.size(); i++) {
                Element link = links.get(i);
                String path = link.attr(StringDecoder.decode("")); //$NON-NLS-1$
                String newPath = transformer.transform(path);
                link.attr(StringDecoder.decode(""), newPath); //$NON-NLS-1$
            }
            return doc.outerHtml();
        } catch (Throwable ex) {
            Logger2.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
            return html;
        }
    }
}
