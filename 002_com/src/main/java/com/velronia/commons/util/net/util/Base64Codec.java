/*
 * Wraps the JDK Base64 encoders. The MIME encoder separates lines with CRLF but leaves the last
 * line unterminated, so chunked output gets one CRLF appended. For example, 3 input bytes give 4
 * characters plus CRLF, 6 bytes in all.
 */
package com.velronia.commons.util.net.util;

import java.util.Base64;

/**
 * Base64 encoding of byte arrays, in one line or in MIME lines of 76 characters.
 */
public class Base64Codec {

	public static byte[] encodeBytes(byte[] data) {
		return encode(data, false);
	}

	/**
	 * @param chunked true breaks the output into lines of 76 characters, each ended by CRLF
	 */
	public static byte[] encode(byte[] data, boolean chunked) {
		if (!chunked)
			return Base64.getEncoder().encode(data);
		byte[] lines = Base64.getMimeEncoder().encode(data);
		// Empty input stays empty, with no CRLF added.
		if (lines.length == 0)
			return lines;
		byte[] out = new byte[lines.length + 2];
		System.arraycopy(lines, 0, out, 0, lines.length);
		out[lines.length] = '\r';
		out[lines.length + 1] = '\n';
		return out;
	}
}
