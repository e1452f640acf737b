/*
 * Checks PropertyFileEditor's token-based replacement on a string and on a copied file, then its
 * attribute rewriting over HTML files. setUp, which JUnit runs before each test, loads the source
 * and expected texts. Both replacement checks compare against the same expected text, so
 * replaceText and replaceInFile must agree on the same input.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

public class PropertyFileEditorTest extends TestCase {

    private static final String NO_TEXT = "";
	private static final String NO_SUFFIX = "";
	String sourceText;
    String expectedText;

	@Override
	protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testTextReplacement(){
    	PropertyFileEditor editor = new PropertyFileEditor();
    	String mutatedText = editor.replaceText( sourceText, unnamed.D.k( "" ), unnamed.D.k( "" ) );
    	assertEquals( expectedText, mutatedText );
    }

    // Test whether a file can be effectively replaced and tested
    public void testFileReplacement(){
    	PropertyFileEditor editor = new PropertyFileEditor();
    	
    	// Create dummy files to test. 
    	File outFile = new File( unnamed.D.k( "" ), unnamed.D.k( "" ) );
    	try {
			// The copy is rewritten in place by replaceInFile, and a failed copy ends the test
			// through fail.
			FileUtil.copyFile( new File( NO_SUFFIX ), outFile ); 
		} catch (IOException e1) {
			fail( unnamed.D.k( "" ) );
		}
    	try { 
    		editor.replaceInFile( outFile, unnamed.D.k( "" ), unnamed.D.k( "" ) );
    		String mutatedText = FileUtil.readFileToString( outFile );
    		assertEquals( expectedText, mutatedText );
    		// The copy is deleted only when the comparison passes, because a failing assertion
    		// throws first.
    		outFile.delete();
    	}
    	catch ( FileNotFoundException fnfe ) {fail( fnfe.getMessage() ); }
    	catch ( IOException ioe ) {fail( ioe.getMessage() ); }
    	
    	// Following tests for replaceAttributeValues()
    	
        Properties props = new Properties();
    	File htmlFile = new File( unnamed.D.k( "" ), unnamed.D.k( "" ) );
    	try {
    		String a = FileUtil.readFileToString( htmlFile );

			props.load( new FileInputStream( new File( unnamed.D.k( "" ), unnamed.D.k( "" ) ) ) );
			
			// With these properties the HTML file is expected to read back unchanged.
			editor.replaceAttributeValues( htmlFile, props );
			String b = FileUtil.readFileToString( htmlFile );
    		assertEquals( a, b );
		} catch (FileNotFoundException fnfe) {
			fail(fnfe.getMessage());
		} catch (IOException ioe) {
			fail(ioe.getMessage());
		}
		
		// The properties loaded above are reused here, and if loading had failed, fail would
		// already have ended the test.
		String[][] names = {
			// { input, expected, output }
			{unnamed.D.k( "" ), unnamed.D.k( "" ), unnamed.D.k( "" )},
			{unnamed.D.k( "" ), unnamed.D.k( "" ), unnamed.D.k( "" )},
			{unnamed.D.k( "" ), unnamed.D.k( "" ), unnamed.D.k( "" )},
			{"", unnamed.D.k( "" ), unnamed.D.k( "" )},
		};

		// Go through each file pair and test for the rewriting
		for ( int i=0; i<names.length; i++ ){
    		// Each row copies its input to its output file, rewrites the copy and requires it to
    		// equal the expected file, so the input file itself is not passed to the editor.
    		String[] files = names[i];
        	File fromFile = new File(unnamed.D.k( "" ), "" + files[0]);
        	File toFile = new File(unnamed.D.k( "" ), "" + files[1]);
        	File outFile1 = new File(unnamed.D.k( "" ), "" + files[2]);
        	outFile1.delete(); // Removes existing file.
        	
        	try{
        		FileUtil.copyFile(fromFile, outFile1);
        		editor.replaceAttributeValues( outFile1, props );
        		String ia = FileUtil.readFileToString(outFile1);
        		String ib = FileUtil.readFileToString(toFile);
        		assertEquals( ib , ia );
        	}
        	catch ( IOException ioe ) {fail( ioe.getMessage() ); }
    	}
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    	sourceText = FileUtil.readFileText( "" );
    	expectedText = FileUtil.readFileText( "" );
    }
    
}
