/*
 * Runs HtmlAttributeRewriter over a file's text with a transformer that rewrites only values
 * starting with either of two prefixes, ignoring case, and checks that the text changed.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class RewriteFileTest extends TestCase {
    
	@Override
	protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testRewriteFile(){
    	
    	try{

        	String content = FileUtil.readFileText( unnamed.D.k( "" ) );

        	HtmlAttributeRewriter rewriter = new HtmlAttributeRewriter();
        	
        	String rewrittenContent = rewriter.rewriteAttributes( content, new StringTransformer(){

				@Override
				public String transform(String input) {
					// A null value becomes an empty string, and values without a matching prefix
					// are returned as they are.
					if ( input == null ) return "";
					if ( input.toLowerCase().startsWith( unnamed.D.k( "" ) ) || input.toLowerCase().startsWith( unnamed.D.k( "" ) ) ) {
						return unnamed.D.k( "" ) + FileUtil.mirrorCharPairs( input );
					}
					return input;
				}
        		
        	});
        	assertTrue( !content.equalsIgnoreCase( rewrittenContent ) );
        	// The boolean returned by FileUtil.matchesFile is not checked, and IOExceptions are
        	// only printed, so neither fails the test.
        	FileUtil.matchesFile( new File( unnamed.D.k( "" ), unnamed.D.k( "" ) ), rewrittenContent );
    	}
    	catch ( FileNotFoundException fnfe ) {fnfe.printStackTrace();}
    	catch ( IOException ioe ) {ioe.printStackTrace();}
    }

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
