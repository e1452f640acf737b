/*
 * Keeps one HTML string and reparses it with Jsoup on every call, then collects attribute values,
 * direct text children or HTML comments from the parsed tree. getHrefs and getSources are fixed
 * presets of selectAttributes, and dispatchValues feeds the comments from getComments into
 * HeaderEntry values. Results come in document order, and nothing is cached between calls.
 */
package com.velronia.util;

import com.velronia.net.http.HeaderEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlExtractor {

	protected String html;

	public List<String> selectAttributes(String selector, String attribute) {
		List<String> list = new ArrayList<String>();
		Document doc = Jsoup.parse(html);
		
		// The query is the selector followed by the attribute name between two decoded fragments;
		// String.valueOf turns a null selector into "null".
		StringBuilder sb = new StringBuilder( String.valueOf(selector)) ;
				sb.append(
				StringDecoder.decode(""))
				.append(attribute)
						.append(
						StringDecoder.decode("")
						);
		
		Elements elements = doc.select( sb.toString() );

		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.get(i);
			String value = e.attr( attribute);
			// attr gives an empty string when the attribute is absent, so only non-empty values
			// are kept.
			if ( value != null && value.length() > 0) {
				list.add( value) ;
			}
		}
		return list;
	}

	public List<String> selectTextContaining(String selector, String attribute, String value) {
		List<String> list = new ArrayList<String>();
		Document doc = Jsoup.parse(html);
		
		
		StringBuilder sb = new StringBuilder( String.valueOf(selector)) ;
		sb.append(
		StringDecoder.decode(""))
		.append(attribute)
				.append(
				StringDecoder.decode(""))
				;
		
		Elements elements = doc.select( sb.toString() );

		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.get(i);
			String webHook = e.attr( attribute);
			if ( webHook == null || webHook.length() == 0) {
				continue;
			}
			Iterator<Node> iter = e.childNodes().iterator();
			while (iter.hasNext()) {
				Node temp = iter.next();
				if ( temp instanceof TextNode) {
					TextNode tn = (TextNode) temp;
					String busName = tn.text();
					
					// The match depends only on the element's attribute, so once it matches, every
					// direct text child is added and text nested in child elements is not. For
					// example, attribute "Route-B" and value "route" match because both sides are
					// lowercased.
					if (webHook
							
							.toLowerCase().contains( value.toLowerCase())
							
							 ) {
						list.add( busName) ;
						
					}
					
				}
			}
		}
		return list;
	}

	/**
	 * @param htm the HTML to parse
	 */
	public HtmlExtractor(String htm) {
		this.html = htm;
	}

	public void dispatchValues(List<HeaderEntry> hdrs) {
		List<String> list = getComments();
		
		for (String temp : list) {
			String comments[] = FileUtils.split( temp );
			for (String str : comments) {
				for (HeaderEntry h : hdrs) {
					// Each piece is lowercased before startsWith but the key is not, so only
					// lowercase keys can match. The value is the rest of the original piece,
					// trimmed: key "k:" and piece "K: abc " give "abc". A later match overwrites
					// an earlier one for the same entry.
					if (str.toLowerCase().startsWith( h.getKey() )) {
						h.setValue( str.substring(
								h.getKey().length() ).trim() );
					}
				}
			}
		}
	}

	public List<String> getHrefs() {
		return selectAttributes( 
				StringDecoder.decode("")
				,
				StringDecoder.decode("")
								);
	}

	public List<String> getSources() {
		return selectAttributes( 
				StringDecoder.decode("")
				,
				StringDecoder.decode("")
								);
	}
	
	/**
	 * Retrieves the comments that are direct children of the selected body elements.
	 */
	public List<String> getComments() {
		List<String> comments = new ArrayList<String> ();
		// Decoded text is prepended to the HTML before parsing. Only Comment nodes that are direct
		// children of the selected elements are kept, and toString gives each one in outer HTML
		// form, comment markers included.
		Document doc = Jsoup.parse(new StringBuilder(StringDecoder.decode("")).append(html)
				.toString()
				);
		
		List<Element> list = doc.body().select(
				
				StringDecoder.decode("")
			
				);
		for (Element e : list) {
			Iterator<Node>  iter = e.childNodes().iterator();
			while (iter.hasNext()) {
				Node n = iter.next();
				if (n instanceof Comment) {
					comments.add( n.toString() );
				}
			}
		}
		
		return comments;
	}
	
}
