/*
 * A JUnit test that starts the application once, then reads a local file in 5 MB pieces and sends
 * each piece over HTTP as form parameters. All pieces of one run share a random 20-character
 * reference id and carry their 1-based number and the total count. The byte test encodes each
 * piece with ByteCodec and checks every response. It also saves the final response to a file. The
 * char test sends the raw characters and only saves the last response. setUp must run before
 * either test so that BootLoader has started the application.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.BootLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.EncodedStrings;

public class ChunkedUploadTest {

	/**
	 * Static so it outlives the fresh instance JUnit 4 creates for each test method; without it
	 * BootLoader would run before every test.
	 */
	static boolean initialized = false;
	
	/**
	 * Uploads one chunk of the byte array, Base64 encoded.
	 */
	private String uploadByteChunk( byte[] chunk, int totalChunks, int currentChunkNumber, String chunkRefId, String fileName, String groupName) {

		// A new client and parameter map are built per call, so the reference id, chunk number and
		// total passed in are the only link between chunks.
		HttpClient client = new HttpClient();
		String url = "";

		Map<String,String> params = new HashMap<String,String>();
		params.put( "uid", EncodedStrings.decode(""));
		params.put( "", groupName);
		params.put( EncodedStrings.decode(""), EncodedStrings.decode(""));
		// The chunk is encoded with ByteCodec and turned into a String so it can travel as an
		// ordinary form value.
		params.put( EncodedStrings.decode(""), new String( ByteCodec.encode(chunk)));
		params.put( EncodedStrings.decode(""), chunkRefId);
		params.put( EncodedStrings.decode(""), "" + currentChunkNumber);
		params.put( EncodedStrings.decode(""), "" + totalChunks);
		params.put( EncodedStrings.decode(""), "");
		params.put( EncodedStrings.decode(""), "");
		params.put( EncodedStrings.decode(""), EncodedStrings.decode(""));
		params.put( EncodedStrings.decode(""),  fileName);

		//
		// Send the data
		try {
			return client.fetchString(url, params);
		} catch (IOException e) {
			// A transport failure is reported as null, which the caller's assertNotNull turns into
			// a test failure.
			return null;
		}
		
	}
	
	@Test
	public void testUploadBytesInChunks() {

		try {
			
			File inputFile = new File( EncodedStrings.decode("") );
			File outputFile = new File( EncodedStrings.decode(""));
			
			int max = 1024 * 1024 * 5; // 5 MB

			//
			// Read the file in fragments and encode them.
			FileInputStream stream = new FileInputStream(inputFile);
			byte[] buffer = new byte[max];

			int read = -1;
			// Integer division rounds down and the remainder check adds one for a partial tail: a
			// 12 MB file gives 2 plus 1, so 3 chunks; exactly 10 MB gives 2; an empty file gives 0
			// and the loop never runs.
			int countOfChunks = (int) (inputFile.length() / max);
	
			if (inputFile.length() % max > 0) countOfChunks++;

			//
			// For this entire session
			String chunkRefId = FileUtils.randomString(20); // This is random for this session
			
			// Numbering starts at 1 so that the final chunk's number equals countOfChunks.
			int chunkNumber = 1;
			while ((read = stream.read(buffer)) != -1) {
				// Every chunk except the last must fill the whole 5 MB buffer, so the server
				// receives fixed-size pieces with only the tail shorter.
				if ( chunkNumber < countOfChunks) {
					Assert.assertEquals( read, max);
				}
				
				String output = this.uploadByteChunk( buffer, countOfChunks, chunkNumber, chunkRefId, inputFile.getName(), "");
				
				Assert.assertNotNull( output);
			
				//
				// The very last response is saved and checked.
				if ( chunkNumber == countOfChunks) {
					FileUtils.writeText(outputFile, output);
					Assert.assertTrue( (output.indexOf(EncodedStrings.decode("")) > 0));
				} else  {
					Assert.assertTrue( (output.startsWith( EncodedStrings.decode(""))));
				}
				chunkNumber++; 
			}
			// close the stream
			stream.close();	
		} catch (IOException e) {
			Assert.fail( e.getMessage());
		}
	}
	
	@After
	public void tearDown() throws Exception {
	}
	
	@Before
	public void setUp() throws Exception {

		// Guarded by the static flag so the application is booted only by the first test that
		// runs.
		if (! initialized) {
			// Start the application once
			BootLoader.main(new String[0]);
			initialized = true;
		}
		
	}
	
	/**
	 * Uploads one chunk of characters.
	 * @param totalChunks
	 * @param currentChunkNumber
	 * @param chunkRefId
	 * @return
	 */
	private String uploadCharChunk( char[] chunk, int totalChunks, int currentChunkNumber, String chunkRefId) {

		HttpClient client = new HttpClient();
		String url = "";
		Map<String,String> params = new HashMap<String,String>();

		params.put( "uid", EncodedStrings.decode(""));
		params.put( "", "");
		params.put( EncodedStrings.decode(""), EncodedStrings.decode(""));
		params.put( EncodedStrings.decode(""), new String(chunk));
		params.put( EncodedStrings.decode(""), chunkRefId);
		params.put( EncodedStrings.decode(""), "" + currentChunkNumber);
		params.put( EncodedStrings.decode(""), "" + totalChunks);

		//
		// Send the data
		try {
			return client.fetchString(url, params);
		} catch (IOException e) {
			return null;
		}
		
	}

	
	
	@Test
	public void testUploadCharsInChunks() {
		
		try {

			File inputFile = new File( EncodedStrings.decode("") );
			File outputFile = new File( EncodedStrings.decode(""));
			int max = 1024 * 1024 * 5; // 5 MB

			//
			// Read the file in fragments and encode them.
			Reader stream =  new BufferedReader(new FileReader(inputFile));
					
			char[] buffer = new char[max];

			int read = -1;
			// The count comes from the file's length in bytes, computed the same way as in the
			// byte test, while the loop below reads characters.
			int countOfChunks = (int) (inputFile.length() / max);
			if (inputFile.length() % max > 0) countOfChunks++;

			//
			// Random reference for this session
			String chunkRefId = FileUtils.randomString(20);

			int chunkNumber = 1;
			while ((read = stream.read(buffer)) != -1) {
				
				if ( chunkNumber < countOfChunks) {
					Assert.assertEquals( read, max);
				}
				
				String output = this.uploadCharChunk( buffer, countOfChunks, chunkNumber, chunkRefId);
					
				//
				// The very last response received is saved.
				if ( chunkNumber == countOfChunks) {
					// Only the final response is written; this test asserts nothing about the
					// responses.
					FileUtils.writeText(outputFile, output);
				} 
				
				chunkNumber++; 
			}
			
			
			// close the stream
			stream.close();	
		} catch (IOException e) {
			Assert.fail( e.getMessage());
		}
	}

}
