/*
 * Builds a config document from the text that FileUtil2.loadText returns, and reads one attribute
 * from each child element of the document's first child as an Integer. The constructor throws
 * InvalidInputException when loading fails, so getIntegerList only ever runs on a loaded document.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.common.config.AbstractConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlIntegerList extends AbstractConfig {

	public XmlIntegerList(String xmlString) throws InvalidInputException {
		if (!loadXml(FileUtil2.loadText(xmlString))) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}

	}
	
	
	public List<Integer> getIntegerList() {
		List<Integer> buf = new ArrayList<Integer>();
		Node rootNode = document.getFirstChild();
		NodeList list = rootNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String value = (( Element) node).getAttribute(StringDecoder.decode("")).trim();
				String isnum = (( Element) node).getAttribute(StringDecoder.decode(""));
				// Blank values are skipped, so an element lacking the attribute adds nothing; a
				// non-numeric value makes the Integer constructor throw NumberFormatException.
				if (value.trim().length() != 0) {
					if ( isnum.equals(StringDecoder.decode("")) ) {
						buf.add(new Integer(value));
					} else {
						buf.add(new Integer("" + value));
					}
				}
			}
		}

		return buf;
	}

}
