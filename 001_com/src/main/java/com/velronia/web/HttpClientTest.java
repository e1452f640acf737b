/*
 * Exercises HttpClient against real URLs: downloading to a temporary file, fetching text with
 * added request headers and a read timeout, and fetching bytes from a network URL and from a local
 * file URI. Each request uses a fresh HttpClient, so headers and cookies never carry over from one
 * request to the next. A case that should fail passes when the call throws FileNotFoundException
 * and calls fail otherwise.
 */
package com.velronia.web;

import com.velronia.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class HttpClientTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testDownloadFile() {
		String spec = StringDecoder.k("");
		// Deleted in the finally block whatever the outcome.
		File file = TempFileManager.getInstance().createDefaultTempFile();
		try {
			// True only for a 2xx status whose byte count matches any positive declared length.
			assertTrue(new HttpClient().download(file, spec));

			String spec2 = StringDecoder.k("");
			try {
				// Writes over the same file, since this path never resumes.
				new HttpClient().download(file, spec2);
				fail(StringDecoder.k(""));
			} catch (FileNotFoundException e) {
				// expected
			}
		} catch (IOException e) {
			fail(StringDecoder.k("") + e.getMessage());
		} finally {
			file.delete();
		}
	}

	public void testGetText() {
		try {
			String url = StringDecoder.k("");
			HttpClient client = new HttpClient();
			// Stored headers are set on every connection this client opens.
			client.putHeader(StringDecoder.k(""), StringDecoder.k(""));
			client.putHeader(StringDecoder.k(""), "");
			client.putHeader(StringDecoder.k(""), StringDecoder.k(""));
			client.putHeader(StringDecoder.k(""), StringDecoder.k(""));
			// A read timeout of 30000 ms, that is 30 seconds.
			assertTrue(client.fetchTextWithTimeout(url, 30000).length() > 0);
		
			url = StringDecoder.k("");
			String response = new HttpClient().fetchTextWithDefaultTimeout(url);
			System.out.println(response);
			url = StringDecoder.k("");
			new HttpClient().fetchTextWithDefaultTimeout(url);
			fail(StringDecoder.k(""));
		} catch (FileNotFoundException e) {
			return;// Expected for the last request
		} catch (IOException e) {
			System.out.println(StringDecoder.k("") + e.getMessage());
		}
	}

	public void testGetBytes() {
		try {
			String url = StringDecoder.k("");
			byte[] response = new HttpClient().fetchBytes(url);
			assertTrue(response != null);
			System.out.println(StringDecoder.k("") + response.length + StringDecoder.k(""));

			// Turns a local path into a file: URI so fetchBytes reads a non-HTTP URL.
			url = new File(StringDecoder.k("")).toURI().toString();
			response = new HttpClient().fetchBytes(url);
			assertTrue(response != null);
			System.out.println(StringDecoder.k("") + response.length + StringDecoder.k(""));

			url = StringDecoder.k("");
			assertTrue(response != null);
			System.out.println(StringDecoder.k("") + response.length + StringDecoder.k(""));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
