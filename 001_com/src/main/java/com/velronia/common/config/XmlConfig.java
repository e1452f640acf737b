package com.velronia.common.config;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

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

public class XmlConfig extends AbstractConfig {
	public static final String EMPTY = "";
	
	public XmlConfig(String xmlPath) {
		this(xmlPath, false);
	}
	
	public String nodeText(Node node) {
		return readNodeText(node);
	}

	public static XmlConfig wrap(String text) {
		return new XmlConfig(StringDecoder.decode("") + text + StringDecoder.decode(""));
	}

	/**
	 * Returns the texts of all element children of the node at the supplied path.
	 */
	public List<String> getChildTexts(String parentPath, String childTagname) {
		List<String> l = new ArrayList<String>();
		Node node = selectElement(parentPath, 100);
		if(node == null) {
			return l;
		}
		
		NodeList nl = node.getChildNodes();
		for(int i=0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if(n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String text = n.getTextContent();
			l.add(text);
		}
		
		return l;
	}
	
	public XmlConfig(String filePath, boolean checkPrefix) {
		if(filePath == null || filePath.trim().length() == 0) {
			return;
		}
		
		filePath = filePath.trim();
		if(checkPrefix) {
			if(filePath.startsWith(StringDecoder.decode(""))) {
				filePath = FileUtils.normalize(filePath, false, false);
			}
			if(!filePath.startsWith(StringDecoder.decode(""))) {
				Logger2.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}
		
		InputStream is = FileUtils.openStream(filePath);
		boolean b = parse(is);
		if(!b) {
			Logger2.log(40000, this, StringDecoder.decode("") + filePath);
		}
	}

	public XmlConfig(InputStream is) {
		parse(is);
	}
	
	public XmlConfig(String filePath, String password) {
		if(filePath == null) {
			return;
		}
		if(filePath.trim().isEmpty()) {
			return;
		}
		if(!filePath.trim().startsWith(StringDecoder.decode(""))) {
			return;
		}
		InputStream is = FileUtils.openStream(filePath, password);
		boolean b = parse(is);
		if(!b) {
			Logger2.log(40000, this, StringDecoder.decode("") + filePath);
		}
	}
	
	public XmlConfig(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		parse(is);
		is.close();
	}

	/**
	 * Returns a map from attribute value to text of all element children of the node
	 * at the supplied path.
	 */
	public Map<String, String> getChildMap(String parentPath, String childTagname) {
		Map<String, String> map = new Hashtable<String, String>();
		Node node = selectElement(parentPath, 100);
		if(node == null) {
			return map;
		}
		
		NodeList nl = node.getChildNodes();
		for(int i=0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if(n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			String text = n.getTextContent();
			map.put(e.getAttribute(EMPTY), text);
		}
		return map;
	}

	public String getText(String path) {
		if(document == null) {
			return EMPTY;
		}
		return selectText(path);
	}
	
	public String getValue(String path) {
		if(document == null) {
			return null;
		}

		Node node = document.getFirstChild();
		return findText(node, path);
	}

	
	public boolean isLoaded() {
		if(document != null) return true;
		return false;
	}
	
	/**
	 * A convenience method to check if an element exists.
	 * 
	 * @param path path of the element
	 */
	public boolean hasElement(String path) {
		if(!isLoaded()) return false;
		
		return exists(path);
	}

	/**
	 * A convenience method to fetch a child's text
	 * 
	 * @param path path of the parent node
	 * @param nodeName Tag name of the child node
	 * @return the text, or null if it could not be found
	 */
	public String getElementText(String path, String nodeName) {
		Node node = selectElement(path, 10);
		StringBuffer sb = new StringBuffer();
		boolean b = appendText(node, nodeName, sb);
		if(b) {
			return sb.toString();
		}
		
		return null;
	}

}
