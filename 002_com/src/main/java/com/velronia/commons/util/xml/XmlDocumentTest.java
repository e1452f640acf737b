/*
 * Exercises XmlDocument by building one from a URL and printing the text of each node a selector
 * matches, then parsing a local file and checking a node count and a document-level string value.
 */
package com.velronia.commons.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class XmlDocumentTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testXPathQueries() {        
        try {
             // The String constructor fetches over the network, so this part depends on remote
             // content and only prints its results without asserting them.
             XmlDocument doc = new XmlDocument(StringDecoder.decode(""));
            
            String selectorString = StringDecoder.decode("");
            try {
                List<String> list = doc.selectDocumentTexts(selectorString);
                for (String media : list) {
                    System.out.println(media);
                }
            } catch (XPathExpressionException e1) {
                e1.printStackTrace();
            }                

            
            File file = new File(StringDecoder.decode(""));
            // Fails with the given message when the sample file is absent, before any parsing is
            // attempted.
            assertTrue(StringDecoder.decode(""), file.exists());
            doc = new XmlDocument(new FileInputStream(file));
            NodeList nodeList = doc.selectNodes(StringDecoder.decode(""));
            // The sample file must contain exactly three nodes that match the selector.
            assertEquals(3, nodeList.getLength());
            assertEquals(StringDecoder.decode(""), doc.evaluateDocumentString(StringDecoder.decode("")));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
