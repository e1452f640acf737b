package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class provides a facility for building XML structure programmatically.
 */
public class XmlBuilder extends AbstractConfig
{
	private Element root;
	
	/**
	 * Create an XML document using the given root element name
	 * 
	 * @param rootName
	 */
	public XmlBuilder(String rootName)
	{
		document = createDocument();
		root = document.createElement(rootName);		
		document.appendChild(root);
	}
	/**
	 * Create an XML document using the given parent node, and create a root using the passed node 
	 * 
	 * @param rootName
	 */
	public XmlBuilder(Document doc, Node parent, String rootName)
	{
		document = doc;
		root = document.createElement(rootName);
		parent.appendChild(root);
	}	
	
	/**
	 * Append a new node as a child of the root element. This method creates a node having the 
	 * given name and the given data value. 
	 * 
	 * @param nodeName
	 * @param value
	 * @return
	 */
	public Node addTextChild(String nodeName, String value)
	{
		if (value == null)
			value = "";
		return appendTextElement(root, nodeName, value);
	}
	/**
	 * Append the given node as a child of the root element.
	 * 
	 * @param node
	 */
	public void appendNode(Node node)
	{
		root.appendChild(node);
	}
	

	/**
	 * Append a parent element holding one child element per map entry.
	 * 
	 * @param parentNodeName
	 * @param nodeName
	 * @param dataMap
	 */
	public void addMapElements(String parentNodeName, String nodeName, Map<String, String> dataMap)
	{
		Node parent = document.createElement(parentNodeName);
		Set<String> keys = dataMap.keySet();
	    for ( String key: keys )
	    {
	        String value = dataMap.get(key);
	        Element node = document.createElement(nodeName);
	        Text text = document.createTextNode(value);
	        node.setAttribute("", key );
	        node.appendChild(text);        
			parent.appendChild(node);
		}
		root.appendChild(parent);
	}
	/**
	 * Append a parent element holding one child element per list item.
	 * 
	 * @param parentNodeName
	 * @param nodeName
	 * @param dataList
	 * @param wrapInCData
	 */
	public void addListElements(String parentNodeName, String nodeName, List<String> dataList, boolean wrapInCData)
	{
		Node parent = document.createElement(parentNodeName);
		
		for ( String value: dataList )
	    {
	        Element node = document.createElement(nodeName);
	        if ( wrapInCData)
	        	node.appendChild(document.createCDATASection(value));
	        else
	        	node.appendChild(document.createTextNode(value));
			parent.appendChild(node);
		}
		root.appendChild(parent);
	}
	/**
	 * Append a parent element holding one plain text child element per list item.
	 * 
	 * @param parentNodeName
	 * @param nodeName
	 * @param dataList
	 */
	public void addPlainListElements(String parentNodeName, String nodeName, List<String> dataList)
	{
		addListElements(parentNodeName, nodeName, dataList, false);
	}
	
	/**
	 * Append a new node as a child of the root element. This method creates a node having the 
	 * given name and the given data value. The data value is stored as a CDATA section.
	 * 
	 * @param nodeName
	 * @param nodeData
	 * @return the node created.
	 */
	public Node addCdataElement(String nodeName, String nodeData)
	{		
		if ( nodeData == null )
			nodeData = "";
		Element node = document.createElement(nodeName);
        node.appendChild(document.createCDATASection(nodeData));
		root.appendChild(node);
		return node;
	}
	/**
	 * Append a new node as a child of the root element.
	 *  
	 * @param nodeName
	 * @param bool
	 */
	public Node addBooleanElement(String nodeName, boolean bool)
	{
		return addTextElement(nodeName, bool + "");
	}
	/**
	 * Append a new node as a child of the root element.
	 *  
	 * @param nodeName
	 */
	public Node addTextElement(String nodeName, String nodeData)
	{		
		if (nodeData == null)
			nodeData = "";
		Element node = document.createElement(nodeName);
		node.appendChild(document.createTextNode(nodeData));
		root.appendChild(node);
		return node;
	}
	/**
	 * Append a new node as a child of the root element.
	 *  
	 * @param nodeName
	 */
	public Node addLongElement(String nodeName, long num)
	{		
		return addTextElement(nodeName, num + "");
	}
	/**
	 * Return the built XML document as a string, written out through a temporary file.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String toXmlString() throws IOException
	{
		File tempFile = File.createTempFile(decode(""), null);
		save(tempFile);
		
		String result = FileUtils.readAsString(tempFile);
		tempFile.delete();
		return result;
	}
}
