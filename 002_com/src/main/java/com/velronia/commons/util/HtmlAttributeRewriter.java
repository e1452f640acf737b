package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rewrites attribute values of selected elements within an HTML page.
 */
public class HtmlAttributeRewriter {

	/**
	 * Converts the attribute values of the selected elements using the given converter.
	 * 
	 * @param html html page
	 * @param converter converts each attribute value
	 * @return the modified html, or the original html if it could not be processed
	 */
	
	public String rewrite( String html, StringConverter converter) {
		try {
			Document doc = Jsoup.parse( html);
			
			Elements elems = doc.select( _SC.B(""));
			
			for( int ii=0; ii < elems.size(); ii++) {
				Element el = elems.get( ii);
				String valueToConvert = el.attr( _SC.B(""));
				String convertedValue = converter.convert( valueToConvert);
				el.attr(  _SC.B(""), convertedValue);
			}
			return doc.outerHtml();
		} catch( Throwable t) {
			LoggingFW.log( 30000, this, _SC.B("") );
		}
		// Fall back to the original html.
		return html;		
	}
	
}
