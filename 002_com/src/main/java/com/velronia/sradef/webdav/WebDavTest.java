/*
 * Tests two helpers. One checks that VelroniaWebDav.parseValues turns a request string into a
 * Hashtable with the expected key and value pairs. The other checks that HashUtil's hash of a
 * file's text equals Tomcat's MD5 digest of the same text.
 */
package com.velronia.sradef.webdav;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.tomcat.util.security.ConcurrentMessageDigest;
import org.apache.tomcat.util.security.MD5Encoder;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WebDavTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParseValues() {
		
		// Request
		String sub = decode("");
		
		// Test
		VelroniaWebDav x = new VelroniaWebDav();
		Hashtable h = x.parseValues(sub);
		
		// Validate
		Assert.assertEquals(h.get(decode("")), decode(""));
		Assert.assertEquals(h.get(decode("")), decode(""));
		
		// ===========
		// Request
		sub = decode("");
		
		// Test
		x = new VelroniaWebDav();
		// A new instance is built before the second parse, so each case starts from a fresh
		// object.
		h = x.parseValues(sub);
		
		// Validate
		Assert.assertEquals(h.get(decode("")), decode(""));
		Assert.assertEquals(h.get(decode("")), decode(""));
		Assert.assertEquals(h.get(decode("")), decode(""));
		
		
	}
	
	@Test
	public void testFileChecksum() {
		
		// Test
		// Set up
		String contents = decode("");
		try {
			contents = FileUtils.readFileAsString(new File(
					decode(""),
					decode("")));
		} catch (FileNotFoundException e) {
			// Read errors fail the test with the exception's message rather than ending it with an
			// error.
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		// Both sides encode the text as ISO-8859-1, so both digests see the same bytes.
		String x_md5 = MD5Encoder.encode(ConcurrentMessageDigest.digestMD5(contents.getBytes(StandardCharsets.ISO_8859_1)));
		// The assertion compares strings, so this must match MD5Encoder's hex text, not only the
		// digest bytes.
		String my_md5 = HashUtil.hashString(contents, StandardCharsets.ISO_8859_1);

		
		// Validate
		Assert.assertEquals(my_md5, x_md5);
	}

}
