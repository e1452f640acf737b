package com.velronia.common.config;

import com.velronia.util.FileUtils;
import com.velronia.web.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class for reading XML files using XPath.
 */
public class XPathHelper 
{
    private XPath xpath = null;
    private Document document;
    
    /**
     * Fetches the document from the given URL and parses it.
     * 
     * @param fullUrl
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public XPathHelper(String fullUrl) throws IOException, ParserConfigurationException, SAXException
    {
    	HttpClient client = new HttpClient();
		String raw = client.fetchTextWithTimeout(fullUrl, 30 * 1000);
		parse2( FileUtils.toInputStream(raw) );
    }
    public XPathHelper(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
    	parse2(in);
    }
    /**
     * Returns the value of the named attribute, or the default when the node or attribute is missing.
     * 
     * @param node
     * @param attributeName
     * @param defaultValue
     * @return
     */
    public String getAttributeOrDefault(Node node, String attributeName, String defaultValue)
    {  	
    	if ( node == null )
    		return defaultValue;
    	if (!node.hasAttributes())
    		return defaultValue;
    	node = node.getAttributes().getNamedItem(attributeName);
    	
        if ( node != null )
        	return node.getNodeValue();
        return defaultValue;
    }
    public String getAttribute(Node node, String attributeName)
    {
    	return getAttributeOrDefault(node, attributeName, "");
    }    
    /**
     * 
     * @param xPathExpression
     * @return
     * @throws XPathExpressionException
     */
    public NodeList selectNodes(String xPathExpression) throws XPathExpressionException
    {
    	return (NodeList) xpath.compile(xPathExpression).evaluate( document, XPathConstants.NODESET);
    }    
	public List<String> selectRootTexts(String xPathExpression) throws XPathExpressionException 
	{
		return selectTexts(document, xPathExpression);
	}    
	public List<String> selectTexts(Node parentNode, String xPathExpression) throws XPathExpressionException 
	{
		List<String> list = new ArrayList<String>();
		XPathExpression expr = xpath.compile(xPathExpression);
		if (expr == null)
			return list;
		NodeList nodes = (NodeList) expr.evaluate(parentNode, XPathConstants.NODESET);
		// collect the text of each matched node
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			Node currentNode= nodes.item(i);
			list.add( currentNode.getTextContent() );                                            
		}	
		return list;
	}
	public NodeList selectNodesIn(Node rootNode, String xpathExpression) throws XPathExpressionException
    {
    	return (NodeList) xpath.compile(xpathExpression).evaluate(rootNode, XPathConstants.NODESET);
    }
	public String evaluateStringIn(Node rootNode, String xPathExpression) throws XPathExpressionException
	{
    	return xpath.evaluate(xPathExpression, rootNode);		
	}    
	/**
	 * 
	 * @param xPathExpression
	 * @return
	 * @throws XPathExpressionException
	 */
	public String evaluateString(String xPathExpression) throws XPathExpressionException
	{
    	return xpath.evaluate(xPathExpression, document);
	}
	
	/**
	 * 
	 * @param stream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse2(InputStream stream) throws ParserConfigurationException, SAXException, IOException
	{
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// Do not resolve external entities or external DTDs
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	DocumentBuilder builder = factory.newDocumentBuilder();
    	document = builder.parse(stream);

    	// Create XPathFactory object
    	XPathFactory xpathFactory = XPathFactory.newInstance();		
    	// Create XPath object
    	xpath = xpathFactory.newXPath();
	}
}
