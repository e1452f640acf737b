/*
 * Loads an XML config file and turns the element children of the document's root into a list of
 * integers, one per element that has a non-blank attribute. Construction fails with
 * InvalidInputException when the file cannot be read.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.xml.XmlConfigDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class IntListConfig extends XmlConfigDocument {

	public IntListConfig (String fileName) throws InvalidInputException  {
		super();
		// The name is resolved through FileUtils before reading; a false result aborts
		// construction.
		if (!this.readConfigFile(FileUtils.resolvePath(fileName))) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}

	public List<Integer> parseIntegers () {

		List<Integer> intList = new ArrayList<Integer>();
		
		// Only direct children of the first child node are read; the type check below drops text
		// and comment nodes.
		NodeList l = document.getFirstChild().getChildNodes();
		for (int i = 0; i < l.getLength(); i++) {
			Node n = l.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;

				String fromStr = e.getAttribute(StringDecoder.decode("")).trim();
				String toStr = e.getAttribute(StringDecoder.decode(""));
				
				// Blank values are skipped; a non-numeric value makes the Integer constructor
				// throw NumberFormatException, which is not caught here, so one bad element fails
				// the whole call.
				if (fromStr.trim().length() == 0) continue;
				if (toStr.equals(StringDecoder.decode(""))) {
					intList.add(new Integer(fromStr));
				} else {
					intList.add(new Integer("" + fromStr));
				}
			}
		}

		return intList;
	}
}
