/*
 * Wraps a DOM Document parsed from a stream or from text fetched over HTTP, and answers XPath
 * queries against it. Both constructors call parse2, which builds the Document and the XPath
 * object that every query method then uses; a query made before parse2 would meet a null xpath.
 * Queries can target the whole document or any node, and return node lists, string values,
 * attribute values or the text content of each match.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

public class XmlDocument {

    private Document    document;
    private XPath       xpath              = null;

    /**
     * Fetches the body at requestUrl with a 30000 timeout through HttpClient, turns the returned
     * string into a stream with FileUtil2 and parses it.
     */
    public XmlDocument(String requestUrl) throws IOException, ParserConfigurationException, SAXException {
        String b64 = new HttpClient().fetchString(requestUrl, 30000);
        InputStream in = FileUtil2.toInputStream(b64);
        parse2(in);
    }

    public XmlDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        parse2(in);
    }

    /**
     * Each call replaces the document and the XPath object, so the same instance can be reloaded
     * from another stream.
     */
    public void parse2(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        document = dbf.newDocumentBuilder().parse(in);

        // Create XPath object
        XPathFactory factory = XPathFactory.newInstance();
        xpath = factory.newXPath();
    }

    public String getAttributeOrEmpty(Node node, String attribName) {
        return getAttribute(node, attribName, "");
    }

    /**
     * Falls back to defaultValue when node is null, has no attributes, or lacks the named
     * attribute; an attribute that is present with an empty value returns that empty value.
     */
    public String getAttribute(Node node, String attribName, String defaultValue) {
        if (node == null)
            return defaultValue;
        if (!node.hasAttributes())
            return defaultValue;
        Node typeAttribute = node.getAttributes().getNamedItem(attribName);
        if (typeAttribute != null)
            return typeAttribute.getNodeValue();
        return defaultValue;
    }

    /**
     * Compiles the selector on every call, so an invalid expression throws
     * XPathExpressionException here.
     */
    public NodeList selectNodes(Node node, String selectorString) throws XPathExpressionException {
        XPathExpression expression = xpath.compile(selectorString);
        return (NodeList) expression.evaluate(node, XPathConstants.NODESET);
    }

    public NodeList selectNodes(String selectorString) throws XPathExpressionException {
        XPathExpression expression = xpath.compile(selectorString);
        return (NodeList) expression.evaluate(document, XPathConstants.NODESET);
    }

    /**
     * Returns the XPath string value, which for a node set is the text of its first node in
     * document order, or an empty string when nothing matches.
     */
    public String evaluateString(Node node, String selectorString) throws XPathExpressionException {
        return xpath.evaluate(selectorString, node);
    }

    public String evaluateDocumentString(String selectorString) throws XPathExpressionException {
        return xpath.evaluate(selectorString, document);
    }

    public List<String> selectDocumentTexts(String selectorString) throws XPathExpressionException {
        return selectTextContents(document, selectorString);
    }

    /**
     * Each matching node contributes its getTextContent, which for an element joins the text of
     * all its descendants; no match gives an empty list.
     */
    public List<String> selectTextContents(Node node, String selectorString) throws XPathExpressionException {
        List<String> list = new ArrayList<String>();
        XPathExpression xpathExpression = xpath.compile(selectorString);
        if (xpathExpression == null) {
            return list;
        }
        NodeList nodeList = (NodeList) xpathExpression.evaluate(node, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            list.add(n.getTextContent());
        }
        return list;
    }
}
