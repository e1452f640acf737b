/*
 * Checks that ChunkUtils.join concatenates an array of byte arrays into one array whose text
 * equals the expected string.
 */
package com.velronia.transfer;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.Assert;
import org.junit.Test;

public class ArrayJoinTest {

	@Test
	public void testJoin() {
		byte[][] source = {
			unnamed.D.k("").getBytes(),
			unnamed.D.k("").getBytes()
		};
		try {
			byte[] x = ChunkUtils.join(source);
			Assert.assertEquals(unnamed.D.k(""), new String(x));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
}
