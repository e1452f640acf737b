/*
 * JUnit 3 tests that drive HttpClient through file download, string fetches with custom headers
 * and byte fetches from both a web URL and a local file URI. Each test creates its own HttpClient
 * for almost every call, so no client state is shared between requests. Where a request is meant
 * to fail, the test passes only when a FileNotFoundException is thrown.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DownloadTest extends TestCase {

	public void testDownloadFile() {
		String url = StringDecoder.decode(""); 
		File file = TempFileManager.getInstance().newTempFileDefault();
		try {
			// The same temp file is the target for both downloads in this test.
			boolean status = new HttpClient().download(file, url);
			assertTrue(status);

			url = StringDecoder.decode(""); 
			try {
				status = new HttpClient().download(file, url);
				// Reached only if the download returns normally, so a second download that does
				// not throw FileNotFoundException fails the test.
				fail(StringDecoder.decode("")); 
			} catch (FileNotFoundException e) {
				//got it.
			}

		} catch (IOException e) {
			fail(StringDecoder.decode("") + e.getMessage()); 
		} finally {
			// Runs whether the test passes or fails, so the temp file is removed either way.
			file.delete();
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
	public void testDownloadErrors() {
		try {
			HttpClient httpClient;
			String url = StringDecoder.decode(""); 
			httpClient = new HttpClient();

			httpClient.setHeader(StringDecoder.decode(""),  StringDecoder.decode("")); 
			// One header is set with an empty value.
			httpClient.setHeader(StringDecoder.decode("") , ""); //$NON-NLS-1$  
			httpClient.setHeader(StringDecoder.decode(""), StringDecoder.decode("")); 
			httpClient.setHeader(StringDecoder.decode(""), StringDecoder.decode("")); 

			// This client carries the four headers set above and a 30000 timeout.
			String s = httpClient.fetchString(url, 30000);
			assertTrue(s.length() > 0);

			url = StringDecoder.decode(""); 
			s = new HttpClient().fetchString(url);
			System.out.println(s);

			url = StringDecoder.decode(""); 
			s = new HttpClient().fetchString(url);
			// Reached only when no exception is thrown; the FileNotFoundException caught below
			// ends the test as a pass.
			fail(StringDecoder.decode("")); 

		} catch (FileNotFoundException e) {
			//expected

		} catch (IOException e) {
			// Any other IOException is printed instead of failing the test.
			System.out.println(StringDecoder.decode("") + e.getMessage()); 
		}

	}
	public void testFetchBytes() {
		try {
			String url = StringDecoder.decode(""); 
			byte[] bytes = new HttpClient().fetchBytes(url);
			assertTrue(bytes!=null);
			System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode("")); 

			// The local path is turned into a file URI, so fetchBytes also gets a non-HTTP URL.
			url = new File(StringDecoder.decode("")).toURI().toString(); 
			bytes = new HttpClient().fetchBytes(url);
			assertTrue(bytes!=null);
			System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode("")); 

			url = StringDecoder.decode(""); 
			assertTrue(bytes!=null);
			System.out.println(StringDecoder.decode("") + bytes.length + StringDecoder.decode("")); 

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
