/*
 * Builds an XML DOM by appending new elements under one current parent element, created either as
 * the root of a fresh document or as a new child of a node in an existing document. Each add
 * method creates its elements and appends them at once, so the order of calls is the order of the
 * output. toXmlString serializes the result through savePretty into a temporary file and reads it
 * back.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import unnamed.StringDecoder;

/**
 * Used to generate xml
 * 
 */

public class XmlWriter extends XmlConfigDocument {
	private Element parentElement;

	public Node addBooleanElement(String elementName, boolean value) {
		// The boolean becomes text through string concatenation, so true is written as "true".
		return addTextElement(elementName, "" + value);
	}

	/**
	 * Creates a CDATA node, appends data, and appends it to the parent.
	 * 
	 * @return the created element
	 */
	public Node addCdataElement(String elementName, String data) {
		data = (data == null) ? "" : data;
		Element element = document.createElement(elementName);
		CDATASection cdata = document.createCDATASection(data);
		element.appendChild(cdata);
		parentElement.appendChild(element);
		return element;
	}

	/**
	 * Later adds go under the newly created elementName element, not under parent itself.
	 */
	public XmlWriter(Document doc, Node parent, String elementName) {
		super();
		document = doc;
		parentElement = doc.createElement(elementName);
		parent.appendChild(parentElement);
	}

	public void appendNode(Node node) {
		parentElement.appendChild(node);
	}

	public void addTextList(String elementName, String listChildName, List<String> items) {
		addListElements(elementName, listChildName, items, false);
	}

	public Node addSecretElement(String elementName, String value) {
		// A null value is stored as an empty string before the inherited addPasswordElement is
		// called.
		value = (value == null) ? "" : value;
		return addPasswordElement(parentElement, elementName, value);
	}

	public Node addTextElement(String elementName, String textValue) {
		textValue = (textValue == null) ? "" : textValue;
		Element element = document.createElement(elementName);
		Text text = document.createTextNode(textValue);
		element.appendChild(text);
		parentElement.appendChild(element);
		return element;
	}

	public void addMapElements(String elementName, String childName, Map<String, String> map) {
		Element element = document.createElement(elementName);
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String sValue = map.get(key);
			Element child = document.createElement(childName);
			Text tnode = document.createTextNode(sValue);
			// Each key is stored as an attribute of its child and each value as text, in the map's
			// key iteration order; XmlConfig.getChildMap reads the keys back from an attribute of
			// the same name.
			child.setAttribute("", key);
			child.appendChild(tnode);
			element.appendChild(child);
		}
		parentElement.appendChild(element);
	}

	public Node addLongElement(String elementName, long textValue) {
		return addTextElement(elementName, "" + textValue);
	}

	public XmlWriter(String rootName) {
		super();
		document = createNewDocument();
		parentElement = document.createElement(rootName);
		document.appendChild(parentElement);
	}

	public void addListElements(String elementName, String childName, List<String> items, boolean isTextCData) {
		Element element = document.createElement(elementName);
		for (String item : items) {
			Node tnode = document.createElement(childName);
			// isTextCData chooses a CDATA section over a plain text node for every item, and
			// addTextList always passes false.
			if (isTextCData) {
				CDATASection cdata = document.createCDATASection(item);
				tnode.appendChild(cdata);
			} else {
				Text text = document.createTextNode(item);
				tnode.appendChild(text);
			}

			element.appendChild(tnode);
		}
		parentElement.appendChild(element);
	}

	public String toXmlString() throws IOException {
		// The temporary file only holds savePretty's output and is deleted once its content has
		// been read.
		File f = File.createTempFile(StringDecoder.decode(""), null);
		savePretty(f);
		String res = FileUtil2.readFileToString(f);
		f.delete();
		return res;
	}

}
