/*
 * Rewrites text files in place by substituting property values into them. applyProperties and
 * replaceInFile read a file through FileUtil2, pass its text through replaceMatches, and write
 * back only when the text changed. Both throw IOException if the write reports failure.
 * replaceHtmlAttributes uses jsoup to find elements carrying an attribute and substitutes keys
 * found in its value, logging rather than throwing on any error. readRootAttribute parses a string
 * as XML and returns an attribute of its root element.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import unnamed.StringDecoder;

public class TextFileRewriter {
	
	/**
	 * Returns the root attribute's value, or an empty string when it is absent, empty, or the XML
	 * cannot be parsed. Parse errors are logged together with the input text, configuration and
	 * I/O errors with their message only, and none is rethrown.
	 */
	private String readRootAttribute (String xmlString){
		
		try{
			final InputStream is = new ByteArrayInputStream(xmlString.getBytes());
			final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			final DocumentBuilder builder = domFactory.newDocumentBuilder();
			final org.w3c.dom.Document doc = builder.parse(is);
			final Element root = doc.getDocumentElement();
			final String retVal = root.getAttribute("");
			if (retVal!=null&&!retVal.isEmpty()){
				return retVal;
			}
			
		}
		catch(SAXException e){
			LoggingFW.log(40000, this, StringDecoder.decode("")+xmlString+
					StringDecoder.decode("")+e.getMessage());
		}catch (IOException e){
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}catch(ParserConfigurationException e ){
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
		
		return "";
	}
	
	
	/**
	 * Keys are applied one after another to the running text, so a later key sees the replacements
	 * made by earlier ones. Their order follows the Properties enumeration, which Hashtable does
	 * not fix. A null Properties leaves the file untouched, and an unchanged result skips the
	 * write.
	 */
	public void applyProperties (File filePath, Properties properties) throws IOException
	{
		
		if (properties == null)
			return;

		final String originalContent = FileUtil2.readFile(filePath);
		String replacedText=originalContent;

		Enumeration <?> keys;
		for (keys = properties.keys(); keys.hasMoreElements();) {
			// keys() lists only entries stored directly in this Properties, not its defaults,
			// unlike the propertyNames() call in replaceHtmlAttributes.
			String key = keys.nextElement().toString();
			final String value = properties.getProperty(key);
			replacedText = replaceMatches(replacedText, key, value);
		}

		if (originalContent.equals(replacedText)) {
			return;
		}
		if (!FileUtil2.writeText(filePath, replacedText)) {
			throw new IOException(StringDecoder.decode("")+
					filePath.getName());
		}
	}
	
	
	/**
	 * Finds regions of content matching an outer pattern, then within each region finds
	 * sub-matches of a second pattern and rewrites them with replaceAll on a pattern built around
	 * the key. Text between regions is copied unchanged, and copyStart marks where copying
	 * resumes. With no region the input is returned as is. Because key and newText go into regex
	 * replaceAll, metacharacters in the key and $ or \ in newText are interpreted, not taken
	 * literally.
	 */
	String replaceMatches (String content, String key, String newText) {
		final String c2 = StringDecoder.decode("");
		final List<RegexMatch> singleOccurrences = new ArrayList<RegexMatch>();
		final int count = RegexUtils.findAll(content, c2, singleOccurrences);
		if (count == 0){//nothing to replace
			return content;
		}
		
		//process each occurrence separately: find key and do the replacement
		final StringBuffer rewritten = new StringBuffer ();
		int copyStart=0;
		for (RegexMatch occurrence : singleOccurrences){
			final String c3 =StringDecoder.decode("");
			final String contentToReplace = occurrence.getMatchedText();
			rewritten.append(content.substring(copyStart, occurrence.getStart()));
			
			final List<RegexMatch> matches = new ArrayList<RegexMatch>();
			final int matchCount = RegexUtils.findAll(contentToReplace, c3, matches);
			if (matchCount==0) {
				rewritten.append(content.substring(occurrence.getStart(), occurrence.getEnd()));
				copyStart = occurrence.getEnd(); 
			} else {
				for (RegexMatch m : matches) {

					final String reg = StringDecoder.decode("") + key+StringDecoder.decode("");
					final String rewrittenMatch = m.getMatchedText().replaceAll(reg, newText);
					
						rewritten.append(contentToReplace.substring(0, m.getStart()))
						.append(rewrittenMatch).append(contentToReplace.substring(m.getEnd()));
					// Once the output passes 1024*1024 = 1048576 characters, a message is printed
					// on each further append. Processing still continues.
					if (rewritten.length()>1024*1024) {
						System.out.println(StringDecoder.decode(""));
					}
					copyStart  = occurrence.getEnd();
				}

			}
		}
		
		// Appends whatever follows the last processed region, or the whole input if copyStart
		// never moved.
		rewritten.append(content.substring(copyStart));
		
		return rewritten.toString();
	}
	
	/**
	 * Single-key variant: a missing file raises FileNotFoundException before any read. Otherwise
	 * it follows the same read, replace and write-if-changed steps as applyProperties.
	 */
	void replaceInFile (File filePath, String key, String newText) throws FileNotFoundException, IOException
	{
		if (!filePath.exists()) {
			throw new FileNotFoundException(StringDecoder.decode("")+filePath.getName()+StringDecoder.decode(""));
		}
		
		final String originalContent = FileUtil2.readFile(filePath);
		final String replacedText = replaceMatches(originalContent, key, newText);
		
		if (originalContent.equals(replacedText)) {
			return;
		}
		if (!FileUtil2.writeText(filePath, replacedText)) {
			throw new IOException(StringDecoder.decode("")+
					filePath.getName());
		}
	}
	
	/**
	 * For every element having the attribute, each property key contained in its value is
	 * substituted within a fixed prefix plus that value. The resulting string then replaces the
	 * original one in the raw file text via FileUtil2.replace. Edits work on the file's own text,
	 * not on jsoup's re-serialized output, so formatting elsewhere is kept. Any Throwable is
	 * logged and ends the method without writing, and the result of writeText is not checked.
	 */
	public void replaceHtmlAttributes (File filePath, Properties properties) throws IOException
	{
		if (properties == null)
			return;
		
		final String originalContent = FileUtil2.readFile(filePath);
		final String html = originalContent;
		String updatedContent=originalContent;
		final Document doc = Jsoup.parse(html);
		boolean changed=false;
		
		try{
		final Document jsoupDoc = Jsoup.parse(originalContent);
		final Elements elements = jsoupDoc.getAllElements();
		final String attributeId= "";
		
		for (org.jsoup.nodes.Element element : elements) {
				if (element.hasAttr(attributeId)){
					String attributeEdgeValue = element.attr(attributeId);
					Enumeration <?> keys;
					for (keys = properties.propertyNames(); keys.hasMoreElements();) {
						String key = (String) keys.nextElement();
						final String newValue = properties.getProperty(key);
						// The key test is a case-sensitive substring check on the attribute value.
						if (attributeEdgeValue.indexOf(key)>=0){
							final String attrEdge = StringDecoder.decode("")+attributeEdgeValue+
									"";
							
							final String newAttrEdge = FileUtil2.replace(attrEdge, key, newValue);
							
							updatedContent=FileUtil2.replace(updatedContent, attrEdge,newAttrEdge);
							
							changed=true;
						}
					}
				}
			}

			if (!changed)
				return;
			
			FileUtil2.writeText(filePath, updatedContent);
		}catch (Throwable e){
		
			LoggingFW.log(10000, this, StringDecoder.decode("")+e.getMessage());
			return;
		}
	}
	

}
