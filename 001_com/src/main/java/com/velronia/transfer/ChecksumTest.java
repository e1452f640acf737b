/*
 * Reads a fixture file into memory, passes its bytes through StreamCodec.copyBytes and checks that
 * the result is exactly 16 bytes long.
 */
package com.velronia.transfer;


import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ChecksumTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testLength() {
		try {
			byte[] payload = FileUtil2.readBytes(new File(unnamed.D.k(""), unnamed.D.k("")));
			StreamCodec sf = new StreamCodec();
			byte[] expectedCksm = sf.copyBytes(payload);
			// The asserted length of 16 does not depend on how many bytes the payload holds.
			Assert.assertEquals(16, expectedCksm.length);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@After
	public void cleanUp() throws Exception {
		
	}
}
