/*
 * Two JUnit tests. One runs QueryParser over two query strings and checks selected entries of the
 * returned table. The other reads a file and checks that Digests.hashHex matches an MD5 hex string
 * built with Tomcat's ConcurrentMessageDigest and MD5Encoder. The setUp and tearDown hooks are
 * empty, so the tests share no state.
 */
package com.velronia.sradef.resources;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.util.Digests;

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

import unnamed.StringDecoder;

public class DigestTest {

    @Test
    public void testParseQuery() {
        String key = StringDecoder.decode("");
        // A new parser is built for each input, so nothing from the first parse can leak into the
        // second case's assertions.
        Hashtable hash = new QueryParser().parse(key);
        Assert.assertEquals(hash.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(hash.get(StringDecoder.decode("")), StringDecoder.decode(""));

        key = StringDecoder.decode("");
        hash = new QueryParser().parse(key); 
        Assert.assertEquals(hash.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(hash.get(StringDecoder.decode("")), StringDecoder.decode(""));
        Assert.assertEquals(hash.get(StringDecoder.decode("")), StringDecoder.decode(""));
    }
    
	@Test
	public void testDigestOfFile() {
		String data = StringDecoder.decode("");
		try {
			File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			data = FileUtils.readFileAsString(file);
		} catch (FileNotFoundException e) {
			// If the file cannot be read, the test fails here with the exception message instead
			// of digesting the fallback value.
			Assert.fail(e.getMessage());
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		
		// Both sides encode the text as ISO-8859-1, where each char up to 255 becomes exactly one
		// byte. The reference digest and the code under test therefore hash identical bytes.
		byte[] digest = ConcurrentMessageDigest.digestMD5(new byte[][] { data.getBytes(StandardCharsets.ISO_8859_1) });
		String expected = MD5Encoder.encode(digest);
		String actual = Digests.hashHex(data, StandardCharsets.ISO_8859_1);
		Assert.assertEquals(actual, expected);
	}
	
    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

}
