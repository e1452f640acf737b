/*
 * Checks that ByteCodec.decode turns Base64 characters back into bytes.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Encoding reads its alphabet from a hidden string; decoding, which main runs for a file, works from its own table.
 */
public class ByteCodecTest {

	@Test
	public void decodesBase64SkippingCharactersOutsideTheAlphabet() throws Exception {
		// The CRLF in the middle is skipped rather than treated as data.
		assertEquals("hello world", new String(ByteCodec.decode("aGVsbG8gd29y\r\nbGQ=".toCharArray()), "US-ASCII"));
		// "aGVsbG8" has no "=" padding yet still decodes to "hello".
		assertEquals("hello", new String(ByteCodec.decode("aGVsbG8".toCharArray()), "US-ASCII"));
	}
}
