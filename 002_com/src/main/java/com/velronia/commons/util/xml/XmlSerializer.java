/*
 * Writes a DOM tree as text to a PrintWriter by walking it recursively in writeNode, escaping text
 * and attribute values through escapeXml and writing attributes in name order. A static current
 * value, set through setCurrentValue from LookupTable, is shared by every instance: the boolean
 * constructor uses it as the output encoding, and the document case uses it to pick part of the
 * header line. The escapeText flag changes how comments, CDATA, entity references and line breaks
 * are written and suppresses the header line.
 */
package com.velronia.commons.util.xml;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlSerializer {
	private static String currentValue = "";
	private static String[] encodedStrings = {
	    StringDecoder.decode(""), "", "", "",
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), StringDecoder.decode(""),
	    StringDecoder.decode(""), "" };
	/**
	 * Prints each table entry to standard error followed by a separator, breaking the line after
	 * indices 0, 7, 14 and so on, so the first line holds one entry and each later full line holds
	 * seven.
	 */
	public static void printEncodedStrings(){
		System.err.println(StringDecoder.decode(""));
		System.err.print (StringDecoder.decode(""));
		
		for (int i=0; i<encodedStrings.length; i++){
			System.err.print(encodedStrings[i] + StringDecoder.decode(""));
			if (i%7==0){
				System.err.println();
				System.err.print(StringDecoder.decode(""));
			}
		}    
	}
	/**
	 * Maps currVal through LookupTable.lookupPrimary, storing an empty string instead for the
	 * value matched by the first check, for an empty argument, or when the lookup returns null; a
	 * null argument throws NullPointerException.
	 */
	public static synchronized void setCurrentValue(String currVal){
	    if (currVal.equalsIgnoreCase(StringDecoder.decode("")))      currentValue="";
	    else if (currVal.equalsIgnoreCase(""))      currentValue="";
	    else {                    
            currentValue = LookupTable.lookupPrimary(currVal); 
            if (currentValue == null)currentValue = "";      
        }
	}
	/**
	 * Never returns null, so callers can call methods on the result directly.
	 */
	public static String getCurrentValue(){
	    if (null==currentValue) return ""; 
	    return currentValue;
	}
	protected boolean    escapeText;
	protected PrintWriter out;
	public XmlSerializer(PrintWriter out) {
		this.out = out;
		escapeText = false;
	}
	/**
	 * Takes the encoding from the shared current value, so whatever setCurrentValue last stored
	 * decides the encoding.
	 */
	public XmlSerializer(boolean escapeText) throws UnsupportedEncodingException {
	    this( getCurrentValue(), escapeText);
        
	}
	public XmlSerializer(
			String                 encoding, 
			boolean                escapeText) throws UnsupportedEncodingException {
		// This constructor writes to System.out through an OutputStreamWriter, which throws
		// UnsupportedEncodingException for an unknown encoding name.
		this.out = new PrintWriter(new OutputStreamWriter(System.out, encoding));
		this.escapeText = escapeText;
	}
	/**
	 * A null string yields an empty result. Each of the five special characters is replaced by its
	 * own entity text; with escapeText on, a carriage return or a newline becomes a numeric
	 * reference, so a newline is written as the prefix followed by 10 and a semicolon.
	 */
	protected String escapeXml(String str) {
		StringBuffer ret = new StringBuffer();
		int len = (str != null) ? str.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '<':
				ret.append(StringDecoder.decode(""));
				break;

			case '>':
				ret.append(StringDecoder.decode(""));
				break;
 
			case '&':
				ret.append(StringDecoder.decode(""));
				break;
 
			case '"':
				ret.append(StringDecoder.decode(""));
				break;
			case '\'':
                ret.append(StringDecoder.decode(""));
                break;
 			case '\r':
			case '\n':
				if (escapeText) {
					ret.append(StringDecoder.decode(""));
					ret.append(Integer.toString(ch));
					ret.append(';');
					break;
				}
				// otherwise the line break is written as is
 			default:
				ret.append(ch);
			}
		} // for
		return ret.toString();
	}
	/**
	 * Selection sort by node name using String.compareTo, which is case-sensitive: names b, A, a
	 * come out as A, a, b. A null map yields an empty array.
	 */
	protected Attr[] sortedAttributes(NamedNodeMap attrs) {

		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}
		return array;
	}
	public void writeNode(Node node) {
		if (node == null)return;
		  
		short type = node.getNodeType();
 		// Node types not handled below, such as document type nodes, produce no output of their
 		// own.
 		switch (type) {
			case Node.DOCUMENT_NODE: 
				// The header line is written only when escapeText is off; its middle part comes
				// from LookupTable.lookupSecondary unless the current value is the one matched by
				// the first check or is empty.
				if (!escapeText) {
				    String currVal = getCurrentValue();
                    String altValue = "";
                    if (currVal.equalsIgnoreCase(StringDecoder.decode("")))          altValue="";
                    else if (currVal.equalsIgnoreCase("")) altValue="";
                    else {
                        altValue = LookupTable.lookupSecondary(currVal);
                    }
                    
                    out.println(StringDecoder.decode("") + altValue + StringDecoder.decode(""));
				}
				NodeList children = node.getChildNodes();
				for(int i=0;i<children.getLength();i++){
				    writeNode(children.item(i));
				}
 				out.flush();
				break;
			case Node.COMMENT_NODE: 
				if (escapeText) {
					out.print(escapeXml(node.getNodeValue()));
				} else {
					out.print(StringDecoder.decode(""));
					out.print(node.getNodeValue());
					out.print(StringDecoder.decode(""));
				}
				break;

			case Node.CDATA_SECTION_NODE: 
				if (escapeText) {
					out.print(escapeXml(node.getNodeValue()));
				} else {
					out.print("");
					out.print(node.getNodeValue());
					out.print("");
				}
				break;

			case Node.PROCESSING_INSTRUCTION_NODE: 
				out.print(StringDecoder.decode(""));
				out.print(node.getNodeName());
				String value = node.getNodeValue();
				if (value != null && value.length() > 0) {
					out.print(' ');
					out.print(value);
				}
				out.println(StringDecoder.decode(""));
				break;

			case Node.ELEMENT_NODE: 
				out.print('<');
				out.print(node.getNodeName());
				Attr attrs[] = sortedAttributes(node.getAttributes());
				for (int i = 0; i < attrs.length; i++) {
					Attr attr = attrs[i];
					out.print(' ');
					out.print(attr.getNodeName());
					out.print(StringDecoder.decode(""));
 					out.print(escapeXml(attr.getNodeValue()));
 					out.print('"');
				}
				out.print('>');
				NodeList children2 = node.getChildNodes();
				if (children2 != null) {
					int len = children2.getLength();
					for (int i = 0; i < len; i++) {
						writeNode(children2.item(i));
					}
				}
 				break;
			// With escapeText on, the reference is replaced by the output of its child nodes;
			// otherwise it is kept as an ampersand, its name and a semicolon.
			case Node.ENTITY_REFERENCE_NODE: 
				if (escapeText) {
					NodeList children3 = node.getChildNodes();
					if (children3 != null) {
						int len = children3.getLength();
						for (int i = 0; i < len; i++) {
							writeNode(children3.item(i));
						}
					}
				} else {
					out.print('&');
					out.print(node.getNodeName());
					out.print(';');
				}
				break;

			// Text always passes through escapeXml, so markup characters are escaped whether or
			// not escapeText is set.
			case Node.TEXT_NODE: 
				out.print(escapeXml(node.getNodeValue()));
				break;

		}
		// Runs after the switch, so each element's end tag follows the output of all its children.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			out.print(StringDecoder.decode(""));
			out.print(node.getNodeName());
			out.print('>');
		}
		out.flush();
	} 
}
