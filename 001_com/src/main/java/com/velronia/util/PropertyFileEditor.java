package com.velronia.util;

import com.velronia.search.HeaderTokenizer;
import com.velronia.search.TextToken;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropertyFileEditor {

	public PropertyFileEditor() {
	}
	

	/**
	 * Apply the property changes to the given configuration file.
	 * 
	 * Steps:
	 * 
	 * 1. Read the file
	 * 2. For each entry of the property, replace the key with its value
	 * 
	 * @param aConfigFile
	 * @param props
	 * @throws IOException
	 */
	public
	void applyProperties( File aConfigFile , Properties props ) throws IOException {
		if ( props == null ) return;

		String originalText = FileUtil.readFileToString( aConfigFile );
		String clonedText = originalText;

		String key, value;
		for ( Enumeration keys = props.keys(); keys.hasMoreElements(); ){
			key = keys.nextElement().toString();
			value = props.getProperty( key );
			clonedText = replaceText( clonedText, key, value );
		}
		
		// No change 
		if ( originalText.equals( clonedText ) ) return;
		
		boolean matches = FileUtil.matchesFile( aConfigFile, clonedText );
		if ( !matches ) throw new IOException( unnamed.D.k( "" ) + aConfigFile.getName() );
	}

	/**
	 * Get the root element attribute value
	 * @param xml
	 * @return Returns the value; Never returns null. Returns an empty string if the attribute does not exist.
	 */
	private
	String readRootAttribute( String xml ){
		String s = "";

		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out of the parse
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			documentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			documentBuilderFactory.setXIncludeAware( false );
			documentBuilderFactory.setExpandEntityReferences( false );
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			org.w3c.dom.Document document = documentBuilder.parse( new ByteArrayInputStream( xml.getBytes() ) );
			Element rootNode = document.getDocumentElement();
			s = rootNode.getAttribute( "" );
			
			if ( s == null || s.isEmpty() ) return "";
			else return s;
		}
		catch ( SAXException saxe ) {
			LoggingFW.log( 40000, this, unnamed.D.k( "" ) + xml + unnamed.D.k( "" ) + saxe.getMessage() );
		} catch (IOException ioe) {
			LoggingFW.log( 40000, this, unnamed.D.k( "" ) + ioe.getMessage() );
		} catch (ParserConfigurationException pce) {
			LoggingFW.log( 40000, this, unnamed.D.k( "" ) + pce.getMessage() );
		}

		return "";
	}

	/**
	 * Applies the given Properties values to any links and references in the specified file.
	 * <ol>
	 * <li>Parse the file into HTML DOM.</li>
	 * <li>Walk through all elements looking for attribute values that contain any key of the Properties object.</li>
	 * <li>Replace each such attribute text in the file text with its rewritten form.</li>
	 * <li>Write the file back if anything was replaced.</li>
	 * </ol>
	 * 
	 * @param aFile File to operate on
	 * @param props Properties
	 * 
	 * @throws IOException If the file cannot be read
	 */
	public
	void replaceAttributeValues( File aFile, Properties props ) throws IOException {
		
		if ( props == null ) return;
		String originalText = FileUtil.readFileToString( aFile );
		String clonedText = originalText;
		
		Jsoup.parse( originalText );

		boolean changed = false;
		try {
			Document d = Jsoup.parse(originalText);
			Elements el = d.getAllElements();
			String attributeName = "";

			org.jsoup.nodes.Element e;
			String key;
			String value;
			String hrefText, orgToken, replacement;
			for( Iterator<org.jsoup.nodes.Element> it = el.iterator(); it.hasNext(); ) {
				e = it.next();
				if ( e.hasAttr( attributeName ) ) {
					hrefText = e.attr( attributeName );

					for ( Enumeration keys = props.propertyNames(); keys.hasMoreElements(); ){
						key = (String) keys.nextElement();
						value = props.getProperty( key );

						if ( hrefText.indexOf( key ) >= 0 ) {
							orgToken = unnamed.D.k( "" ) + hrefText + "";
							replacement = FileUtil.normalizeText( orgToken, key, value );
							clonedText = FileUtil.normalizeText( clonedText, orgToken, replacement );
							changed = true;
						}
					}
				}
			}
		
			if ( changed ) {
				FileUtil.matchesFile( aFile, clonedText );
			}

		} catch ( Throwable e ) {
			LoggingFW.log( 10000, this, unnamed.D.k( "" ) + e.getMessage() );
		}

	}

	/**
	 * Replaces the text within the token markers of the given file and writes the file back
	 * if anything changed.
	 */
	void 
	replaceInFile( File aFile, String aText, String oText )
	throws FileNotFoundException, IOException
	{
		if ( !aFile.exists() ) throw new FileNotFoundException( unnamed.D.k( "" ) + aFile.getName() + unnamed.D.k( "" ) );
		
		String originalText = FileUtil.readFileToString( aFile );

		String clonedText = replaceText( originalText, aText, oText );
		
		// No change 
		if ( originalText.equals( clonedText ) ) return;

		boolean matches = FileUtil.matchesFile( aFile, clonedText );
		if ( !matches ) throw new IOException( unnamed.D.k( "" ) + aFile.getName() );

	}

	/**
	 * Token based text replacement. 
	 * <p>
	 * Looks for the marked tokens in the text and, within them, replaces the given text 
	 * with the replacement. Text outside the tokens is kept as it is. 
	 * 
	 * @param aClonedText
	 * @param aText
	 * @param oText
	 * @return the text with the replacements applied
	 */
	String 
	replaceText( String aClonedText, String aText, String oText )
	{
		// See if the markers exist. 
		String token = unnamed.D.k( "" );
		ArrayList<TextToken> tokens = new ArrayList<TextToken>();
		final int count = HeaderTokenizer.tokenize( aClonedText, token, tokens );
		if ( count == 0 ) return aClonedText;
				
		int x = 0;
		StringBuffer t = new StringBuffer();
		for ( Iterator<TextToken> it = tokens.iterator(); it.hasNext(); ){
			TextToken tt = it.next();
			
			String aToken = unnamed.D.k( "" );
			String bToken = tt.getText();

			// Remember the text before the next token starts
			t.append( aClonedText.substring( x, tt.getStart() ) );

			// Look for regular text within these tokens
			ArrayList<TextToken> ttokens = new ArrayList<TextToken>();
			int ocount = HeaderTokenizer.tokenize( bToken, aToken, ttokens );
			if ( ocount == 0 ) {  // No match within this token
				t.append( aClonedText.substring( tt.getStart(), tt.getEnd() ) );
				x = tt.getEnd();
				continue;
			}

			
			// At least one match
			String r;
			TextToken ttt;
			for ( Iterator<TextToken> it1 = ttokens.iterator(); it1.hasNext(); ){
				ttt = it1.next();
				r = ttt.getText().replaceAll( unnamed.D.k( "" ) + aText + unnamed.D.k( "" ), oText );
				
				t.append( bToken.substring( 0, ttt.getStart() ) ).append( r ).append( bToken.substring( ttt.getEnd() ) );
				if ( t.length() > 1024*1024 ) System.out.println( unnamed.D.k( "" ) );
				x = tt.getEnd();
			}

		} // End of for loop
		t.append( aClonedText.substring( x ) );
		return t.toString();
	}

};
