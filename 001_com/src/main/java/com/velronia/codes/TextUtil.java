/*
 * Both directions use UTF-8; toBytes maps null to an empty array, and newString throws when offset
 * and length run past the array.
 */
package com.velronia.codes;

import java.nio.charset.StandardCharsets;

/**
 * Converts between the text of the nodes and the UTF-8 bytes their records hold.
 */
public class TextUtil {

	public static byte[] toBytes(String text) {
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String newString(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.UTF_8);
	}
}
