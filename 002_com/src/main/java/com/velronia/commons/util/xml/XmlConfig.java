/*
 * Reads values from an XML document held in the inherited document field, which the constructors
 * fill through readConfig from a string, an InputStream or a File. The string constructors check
 * fixed prefixes to decide what to load, and they log a failed load instead of throwing, so a
 * caller uses isLoaded to learn whether anything was read. The query methods then find elements by
 * id and return empty or null results when nothing is loaded or found.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Reads the elements and values of an XML document.
 */
public class XmlConfig extends XmlConfigDocument {

	public static final String EMPTY = "";

	/**
	 * Returns the text value for the given element id
	 * 
	 * @param elementId
	 * @return the text value for the given element id
	 */
	public String getNodeValue(String elementId) {
		if (document == null) {
			return EMPTY;
		}

		return getEmbeddedNodeValue(elementId);
	}

	public XmlConfig(String sConfigXml) {
		this(sConfigXml, false);
	}

	public XmlConfig(String sParam, String parameterName) {
		if (sParam == null) {
			return;
		}

		// Only a trimmed value that starts with the fixed prefix is loaded; any other value leaves
		// document null.
		if (!sParam.trim().isEmpty() && sParam.trim().startsWith(StringDecoder.decode(""))) {
			if (!readConfig(FileUtil2.toParamConfigSource(sParam, parameterName))) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + sParam);
			}
			return;
		}

	}

	public boolean isLoaded() {
		if (document != null) {
			return true;
		}
		return false;
	}

	public static XmlConfig ofResource(String resourcePath) {
		// The resource path is wrapped between two fixed strings and passed to the single-string
		// constructor, so it is read as a source and not as XML content.
		return new XmlConfig(StringDecoder.decode("") + resourcePath + StringDecoder.decode(""));
	}

	public XmlConfig(InputStream configStream) {
		super();
		readConfig(configStream);
	}

	public XmlConfig(File file) throws IOException {
		super();

		InputStream inputStream = new FileInputStream(file);
		readConfig(inputStream);

		inputStream.close();
	}

	/**
	 * Return the first match of the attribute value
	 * 
	 * @param elementId
	 * @param attribValue
	 * @return null if the attribute value is not found. else return the first match.
	 */
	public String getAttribute2(String elementId, String attribValue) {
		// getAttributeValue writes any match into sb and reports whether one was found, which
		// decides between returning that text and null.
		Node node = goDeepAndGetElementNode(elementId, 10);
		StringBuffer sb = new StringBuffer();
		if (getAttributeValue(node, attribValue, sb)) {
			return sb.toString();
		} else {
			return null;
		}
	}

	public String getNodeText(Node node) {
		return getEmbeddedNodeValue(node);
	}

	public String getPassword(String elementId) {
		if (document == null) {
			return null;
		}

		// When nothing is loaded this returns null, where getNodeValue returns EMPTY; the search
		// starts from the document's first child.
		return getEmbeddedPassword(document.getFirstChild(), elementId);
	}

	public XmlConfig(String sParam, boolean isXmlContent) {
		super();
		if (sParam == null || sParam.trim().length() == 0) {
			return;
		}
		sParam = sParam.trim();

		boolean isInvalidContent;
		if (isXmlContent) {
			// For XML content, text that starts with one fixed prefix is first resolved through
			// FileUtil2.resolveContent, and the result must then start with a second fixed prefix
			// or the load is abandoned after logging.
			if (sParam.startsWith(StringDecoder.decode(""))) {
				sParam = FileUtil2.resolveContent(sParam, false, false);
			}
			isInvalidContent = !sParam.startsWith(StringDecoder.decode(""));

			if (isInvalidContent) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}

		// Without the content flag, the trimmed string goes straight to FileUtil2.toConfigSource.
		if (!readConfig(FileUtil2.toConfigSource(sParam))) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sParam);
		}
	}

	public boolean hasNode(String elementId) {
		if (!isLoaded()) {
			return false;
		}
		return isNodeFound(elementId);
	}

	public List<String> getChildTexts(String elementId, String includeAttrName) {
		List<String> v = new ArrayList<String>();

		Node node = goDeepAndGetElementNode(elementId, 100);
		if (node == null) {
			return v;
		}
		NodeList nl = node.getChildNodes();
		// Only direct element children count, in document order, and each adds its full text
		// content; a node that is not found gives an empty list.
		for (int i = 0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			v.add(child.getTextContent());
		}

		return v;
	}

	public Map<String, String> getChildMap(String elementId, String includeAttrName) {

		Map<String, String> v = new Hashtable<String, String>();

		Node node = goDeepAndGetElementNode(elementId, 100);
		if (node == null) {
			return v;
		}
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element eElement = (Element) child;
			String nodeValue = child.getTextContent();
			// The key is the child's attribute named by EMPTY, and a later child with the same key
			// replaces an earlier one in the Hashtable.
			String nodeName = eElement.getAttribute(EMPTY);
			v.put(nodeName, nodeValue);
		}

		return v;
	}

}
