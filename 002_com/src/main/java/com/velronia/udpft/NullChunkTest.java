/*
 * Prints one line for each slot of a two-slot array of byte arrays.
 */
package com.velronia.udpft;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class NullChunkTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Find out if array can have some null chunks.....
	 */
	@Test
	public void printNullChunks() {
		// Only the outer array is allocated, so both slots are null and the first branch runs
		// twice.
		byte[][] arr = new byte[2][];
		
		for (byte[] b : arr) {
			if (b == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}			
		}
	}

}
