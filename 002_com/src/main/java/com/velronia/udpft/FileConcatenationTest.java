/*
 * Checks that ByteUtils.concat joins two byte arrays in order into one whose text matches the
 * expected string; an InvalidInputException is printed instead of failing the test.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.Assert;
import org.junit.Test;

public class FileConcatenationTest {

	@Test
	public void testConcat() {
		byte[] data[] = new byte[2][];
		data[0] = unnamed.StringDecoder.decode("").getBytes();
		data[1] = unnamed.StringDecoder.decode("").getBytes();

		try {
			byte[] recovered = ByteUtils.concat(data);
			Assert.assertEquals(unnamed.StringDecoder.decode(""), new String(recovered));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
}
