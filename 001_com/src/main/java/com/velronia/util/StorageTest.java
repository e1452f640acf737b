/*
 * Checks that a CompressorTool reports itself available, then compresses one file; a
 * VelroniaException from compress fails the test with its message.
 */
package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StorageTest extends TestCase{

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testWrite(){
		CompressorTool zipper = new CompressorTool();
		assertTrue( zipper.isAvailable());
		File f = new File(StringDecoder.decode(""));
		try {
			zipper.compress(f, false);
		} catch (VelroniaException e) {
			fail( e.getMessage());
		}
	}
	
}
