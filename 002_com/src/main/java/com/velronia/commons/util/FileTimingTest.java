/*
 * JUnit test that checks the hash of a fixed path string against an expected value, then times the
 * hashing of a file and prints the elapsed milliseconds.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Hash Computation Test
 */
public class FileTimingTest extends TestCase {
	/**
	 * Checks a path hash and times the hashing of a file
	 */
	public void testFileTiming() {
		try {
			String s = StringDecoder.decode("");
			String hash = HashUtil.hashFilePath(s);
			assertEquals(StringDecoder.decode(""), hash);

			s = StringDecoder.decode("");
			File f = new File ( s);
			// Only the wall-clock time is reported here: the file hash is discarded and nothing is
			// asserted about it.
			long start = System.currentTimeMillis();
			HashUtil.hashFile(f) ;
			System.out.println(StringDecoder.decode("") +  (System.currentTimeMillis() - start) +  StringDecoder.decode("")) ;
		} catch (VelroniaException  s) {
			// A VelroniaException from either hash call prints its trace and then fails the test
			// with its message.
			s.printStackTrace();
			fail(s.getMessage());
		}
	}
	
	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
