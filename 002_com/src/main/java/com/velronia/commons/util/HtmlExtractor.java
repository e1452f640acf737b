/*
 * Pulls attribute values, element text or comment contents out of an HTML string held in the html
 * field, which the constructor sets and every query reads. Each method parses the string again
 * with jsoup, since no Document is kept between calls. collectComments feeds applyCommentParams,
 * which fills NameValuePair values from comment lines that begin with a pair's name.
 */
package com.velronia.commons.util;

import com.velronia.sradef.client.NameValuePair;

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

import unnamed.StringDecoder;

public class HtmlExtractor 
{
	protected String html; 
	
	public List<String> getAttributeValues() {
		return collectAttrValues(StringDecoder.decode(""),
				StringDecoder.decode(""));
	}

	public HtmlExtractor (String html) {
		this.html = html;
	}

	public List<String> getDefaultAttributeValues() {
		return collectAttrValues(StringDecoder.decode(""),
				StringDecoder.decode(""));
	}

	/**
	 * Builds a CSS selector from token and attrName. For each matched element whose attrName value
	 * is non-empty and contains attrContains (ignoring case), it adds the text of each direct
	 * TextNode child. Text inside nested elements is not included, and an element with two text
	 * children adds two entries.
	 */
	public List<String> collectTextByAttr(String token, String attrName, String attrContains) 
	{
		List<String> retVal = new ArrayList<String>();
		String el;
		
		Document doc = Jsoup.parse(html);
		el = token + StringDecoder.decode("")
		+ attrName + StringDecoder.decode("");
		Elements elements = doc.select(el);
		
		for (int i = 0; i < elements.size(); i++) {
			Element child = elements.get(i);
			String attr = child.attr(attrName);
			if (attr != null && attr.length() > 0) {
				final List<Node> childNodes = child.childNodes();
				for (final Node node : childNodes) {
					if (node instanceof TextNode ) {
						final String text = ((TextNode) node).text();
						if (attr.toLowerCase().contains(attrContains.toLowerCase())) {
							retVal.add(text);
						}
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Only the line is lowercased, so a name with uppercase letters never matches. Each later
	 * matching line overwrites the value, so the last one wins. Example: name "port" and line
	 * "Port 8080" give value "8080" after the 4-character prefix is cut and the rest trimmed.
	 */
	public void applyCommentParams(List<NameValuePair> params) 
	{
		List<String> comments = collectComments();
		for (String comment : comments) {
			String [] lines = FileUtil2.split (comment);
			for (String line : lines) {
				for (NameValuePair nvp : params) {
					if (line.toLowerCase().startsWith(nvp.getName())) {
						nvp.setValue (line.substring(nvp.getName().length()).trim());
					}
				}
			}
		}
	}

	/**
	 * Uses the same selector construction as collectTextByAttr but returns the attribute values
	 * themselves, in document order, skipping empty ones.
	 */
	public List<String> collectAttrValues(String token, String attrName) 
	{
		List<String> retVal = new ArrayList<String>();
		String el;
		
		Document doc = Jsoup.parse(html);
		el = token + StringDecoder.decode("")
		+ attrName + StringDecoder.decode("");
		Elements elements = doc.select(el);
		
		for (int i = 0; i < elements.size(); i++) {
			Element child = elements.get(i);
			String attr = child.attr(attrName);
			if (attr != null && attr.length() > 0) {
				retVal.add(attr);
			}
		}
		
		return retVal;
	}

	/**
	 * A fixed prefix is put before the HTML ahead of parsing. Comments are then gathered only from
	 * direct children of elements selected inside body. node.toString() returns the comment with
	 * its markup, not just its inner text.
	 */
	public List<String> collectComments() 
	{
		List<String> retVal = new ArrayList<String>();
		
		String el = StringDecoder.decode("")
		+ html ;
		Document doc = Jsoup.parse(el);
		Element body = doc.body();
		
		Elements allElements = body.select(StringDecoder.decode(""));
		Iterator<Element> iter = allElements.iterator();
		
		while (iter.hasNext()) {
			Element element = iter.next();
			List<Node> childNodes = element.childNodes();
			for (final Node node : childNodes) {
				if (node instanceof Comment) {
					retVal.add(node.toString());
				}
			}
		}
		
		return retVal;
	}
}
