/*
 * Exercises Connection2 against a server on port 3310. One test checks that two separate
 * connections each answer a ping. The other alternates sends of file bytes, which are expected to
 * return false, with sends of a freshly built token, which are expected to return true. Any
 * exception fails the test with its message.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;

import com.velronia.commons.exception.VelroniaException;
import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HashComparisonTest extends TestCase {


	public void testHashComparison () {
		try {
			Connection2 connection1 = new Connection2(StringDecoder.decode(""),3310);
			assertTrue (connection1.ping());
			Connection2 connection2 = new Connection2(StringDecoder.decode(""),3310);
			assertTrue (connection2.ping());
		} catch (IOException e) {
			fail(new StringBuilder(StringDecoder.decode("")).append(e.getLocalizedMessage()).toString());
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testHashMatching () {
		try {
			boolean sent; 
			// Each send uses its own new Connection2, and the file's bytes are expected to be
			// refused.
			assertFalse (sent = new Connection2(StringDecoder.decode(""),3310).send(
				FileUtil2.readFileBytes(new File(StringDecoder.decode(""), StringDecoder.decode(""))), 
				new StringBuffer()
			));
			// Token bytes from Connection2.buildToken are expected to be accepted, unlike the file
			// contents before them.
			assertTrue (sent = new Connection2(StringDecoder.decode(""),3310).send(
				Connection2.buildToken().getBytes(), 
				new StringBuffer()
			));
			assertFalse (sent = new Connection2(StringDecoder.decode(""),3310).send(
				FileUtil2.readFileBytes(new File(StringDecoder.decode(""), StringDecoder.decode(""))), 
				new StringBuffer()
			));
			assertTrue (sent = new Connection2(StringDecoder.decode(""),3310).send(
				Connection2.buildToken().getBytes(), 
				new StringBuffer()
			));
		} catch (VelroniaException d) {
			fail(d.getMessage());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}


}
