/*
 * Thin static wrappers: decodeValue and randomString pass straight to FileUtil2, and
 * resolveDefault returns its argument unchanged.
 */
package com.velronia.commons.util;

/**
 * Text helpers of the login: encoded parameter values, generated passwords and the default key.
 */
public class TextUtil {

	/** Decodes a value that was sent Base64 (URL alphabet) encoded. */
	public static String decodeValue(String encoded) {
		return FileUtil2.decodeUtf8(encoded);
	}

	/** A random string of letters and digits of the given length. */
	public static String randomString(int length) {
		return FileUtil2.randomAlphanumeric(length);
	}

	/** Resolves a hidden default value; no decoder is at hand, so the value is returned as given. */
	public static String resolveDefault(String value) {
		return value;
	}
}
