/*
 * Runs an HtmlDocument over text read from a file, applying rewriteLinks or rebase before taking
 * the cleaned body HTML.
 */
package com.velronia.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Tests for HtmlDocument, which can re-write links in an HTML file.
 */
public class LdParserTest extends TestCase {

	/**
	 * Only prints the result and the stack trace of any IOException, so it passes whenever no
	 * other exception escapes.
	 */
	public void testReadAndPrint(){
		try{
			String in = FileUtil.readFileToString( new File( unnamed.D.k( "" ), unnamed.D.k( "" ) ) );
			HtmlDocument hd = new HtmlDocument( in );
			hd.rewriteLinks( unnamed.D.k( "" ) );
			String out = hd.getCleanBodyHtml();
			System.out.println( out );
			
		}
		catch ( IOException ioe ) { ioe.printStackTrace(); }
	}
	
	public void testContains(){
		try{
			String in = FileUtil.readFileToString( new File( unnamed.D.k( "" ), unnamed.D.k( "" ) ) );
			HtmlDocument hd = new HtmlDocument( in );

			String keyword = unnamed.D.k( "" );
			hd.rebase( keyword );
			
			String out = hd.getCleanBodyHtml();
			
			// Uses the whole output as the failure message and requires it to contain the rebase
			// keyword.
			assertTrue( out, out.contains( keyword ) );
		}
		catch ( IOException ioe ) { fail( ioe.getMessage() ); }

	}
}
