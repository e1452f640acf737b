/*
 * Parses an HTML string with Swing's ParserDelegator and collects the values of one attribute from
 * every tag with a given name. extractAttributeValues builds an anonymous ParserCallback that
 * holds the target tag name, the target attribute name and a result list. The parser calls
 * handleStartTag and handleSimpleTag, and both pass to collectMatches, which appends the matches.
 * An IOException is wrapped in a VelroniaException, and any other Throwable is logged and returns
 * an empty list. main runs the method on one sample string, then on two copies joined by CRLF.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import unnamed.StringDecoder;

public class HtmlTagScanner{

	/**
	 * Demo entry point; it prints a fixed message for a null result and otherwise the joined list.
	 */
	public static void main(String[] args) {
		String value = StringDecoder.decode("");
		
		HtmlTagScanner p = new HtmlTagScanner();
		try {
			List<String> list = p.extractAttributeValues(value, StringDecoder.decode(""), StringDecoder.decode(""));
			if(list==null) System.out.println(StringDecoder.decode(""));
			else System.out.println(FileUtils.joinList(list));
			
			
			// The callback collects across the whole input, so two copies of the sample should
			// report each match twice.
			list = p.extractAttributeValues(value+"\r\n"+value, StringDecoder.decode(""), StringDecoder.decode(""));
			if(list==null) System.out.println(StringDecoder.decode(""));
			else System.out.println(FileUtils.joinList(list));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the values of the given attribute from all tags with the given name.
	 */
	public List<String> extractAttributeValues(String value, final String tagName, final String attributeName) throws VelroniaException {
        ParserDelegator parserDelegator = new ParserDelegator();
        Reader reader = new StringReader(value);
        // Declaring this with var keeps the anonymous type, which lets the values field be read
        // after parsing.
        var callback = new HTMLEditorKit.ParserCallback(){
        	String targetTag;
			String targetAttribute;
			
        	List<String> values = new java.util.ArrayList<String>(10);
        	
			{
				this.targetTag = tagName;
				this.targetAttribute = attributeName;
			}
			
			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos){
				collectMatches(tag, attrs, pos);
			}

			private void collectMatches(HTML.Tag tag, MutableAttributeSet attrs, int pos){
				// The tag is compared by name, ignoring case.
				if(!tag.toString().equalsIgnoreCase(targetTag)) return;

				int count = attrs.getAttributeCount(); 
				if(count<=0) return;
				// Only names of type HTML.Attribute are compared; each matching attribute adds one
				// value to the list.
				for(Enumeration attributes=attrs.getAttributeNames(); attributes.hasMoreElements();){	
					Object name =  attributes.nextElement();
					if(name instanceof HTML.Attribute){
						HTML.Attribute readName = (HTML.Attribute) name;
						if(!readName.toString().equalsIgnoreCase(targetAttribute)) continue;
						values.add(attrs.getAttribute(readName).toString() );
					}
				} // Iterating over the attribute names
			}

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos){
				collectMatches(tag, attrs, pos);
			}
			
		};
		try{
			// The false argument is ignoreCharSet, so a charset change declared in the document is
			// not ignored.
			parserDelegator.parse(reader, callback, false);
			// On success the list is returned as is, empty when nothing matched, and never null.
			return callback.values;
		}catch(IOException e){
			throw new VelroniaException(e.getMessage(), e);
		}catch(Throwable t){
			LoggingFW.log(30000, this, StringDecoder.decode("")+tagName+StringDecoder.decode("")+attributeName+StringDecoder.decode("")+value);
			return new java.util.ArrayList<String>(1);
		}
	}
}
