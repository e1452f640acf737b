package com.velronia.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileConversionTest extends TestCase {

	private static final String SEARCH_SEQUENCE			= "";
	private static final String REPLACEMENT_SEQUENCE	= "";
	
	String inputValue;
	String expectedValue;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		inputValue 		= FileUtils.readFileAsString("");
		expectedValue 	= FileUtils.readFileAsString("");		

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Converts one character range to another range.
	 */
	public void testStringConversion() {
		TextFileRewriter fileRewriter = new TextFileRewriter();
		
		String actualValue = fileRewriter.replaceMatches(inputValue, StringDecoder.decode(SEARCH_SEQUENCE), StringDecoder.decode(REPLACEMENT_SEQUENCE));
		assertEquals(expectedValue, actualValue);
		
	}
	
	/**
	 * Converts the given file to another encoding and rereads it back
	 */
	public void testFileRoundTrip() {
		TextFileRewriter fileRewriter = new TextFileRewriter();
		
		File tempFile 		= new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {
			// Step 0: Copy the file
			FileUtils.copyFile(new File(""), tempFile);
		} catch (IOException e) {
			fail(StringDecoder.decode(""));
		}
		
		try {
			// Step 1: Convert the temp file
			fileRewriter.replaceInFile(tempFile, StringDecoder.decode(SEARCH_SEQUENCE), StringDecoder.decode(REPLACEMENT_SEQUENCE));
			
			// Step 2: Read the temp file
			String actualValue = FileUtils.readFileAsString(tempFile);
			
			// Step 3: Assert the contents
			assertEquals(expectedValue, actualValue);
			
			// Step 4: Delete the temp file
			tempFile.delete();
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		
		File htmFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		Properties props = new Properties();
		try {
			
			// Make a backup so that we can verify the results later
			String actualValue = FileUtils.readFileAsString(htmFile);
			
			props.load(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			fileRewriter.replaceHtmlAttributes(htmFile, props);			
			
			// Reread the htmFile and assert
			String rereadValue = FileUtils.readFileAsString(htmFile);
			assertEquals(actualValue, rereadValue);
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		/**
		 * Rewrites the HTML attributes of each copied file and compares it with the expected file.
		 */
		String[][] files = new String[][] {
				new String [] { StringDecoder.decode(""),   StringDecoder.decode(""),  StringDecoder.decode("")},				
				new String [] { StringDecoder.decode(""),   StringDecoder.decode(""),  StringDecoder.decode("")},				
				new String [] { StringDecoder.decode(""),   StringDecoder.decode(""),  StringDecoder.decode("")},				
				new String [] { "",   StringDecoder.decode(""),  StringDecoder.decode("")}
		};
		for(int i = 0; i < files.length; i++) {
			String [] filename = files[i];
			
			File inputFile 		= new File(StringDecoder.decode(""), filename[0]);
			File expectedFile 	= new File(StringDecoder.decode(""), filename[1]);
			File actualFile 	= new File(StringDecoder.decode(""), filename[2]);
			actualFile.delete();
			try {
				FileUtils.copyFile(inputFile, actualFile);
				fileRewriter.replaceHtmlAttributes(actualFile, props);
				
				String actual = FileUtils.readFileAsString(actualFile);
				assertEquals(FileUtils.readFileAsString(expectedFile), actual);
			} catch (IOException e) {				
				fail(e.getMessage());
			}
			
		}
	}
	
}
