/*
 * JUnit 3 test of XPathHelper. It builds one helper from a decoded string and prints the texts its
 * root query returns. It then builds a second helper from a file that must exist, and checks that
 * a node query yields three nodes and that a string evaluation matches an expected value.
 */
package com.velronia.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlConfigTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testXmlConfig() {
		try {
			XPathHelper x = new XPathHelper(StringDecoder.decode(""));
			String thisTimeString = StringDecoder.decode("");
			// This inner try lets the file checks still run when the first query throws an
			// XPathExpressionException.
			try {
				List<String> texts = x.selectRootTexts(thisTimeString);
				Iterator it = texts.iterator();
				while(it.hasNext()) {
					String text = (String) it.next();
					System.out.println(text);
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			File file = new File(StringDecoder.decode(""));
			// Checking that the file exists first turns a missing file into a clear assertion
			// failure rather than an exception from FileInputStream.
			assertTrue(StringDecoder.decode(""), file.exists());
			XPathHelper x1 = new XPathHelper(new FileInputStream(file));
			NodeList nl = x1.selectNodes(StringDecoder.decode(""));
			assertEquals(3, nl.getLength());
			assertEquals(StringDecoder.decode(""), x1.evaluateString(StringDecoder.decode("")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
