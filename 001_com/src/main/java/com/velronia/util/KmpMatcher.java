package com.velronia.util;

/**
 * Algorithm for efficiently searching for a "needle" in a "haystack".
 */
public class KmpMatcher {

	/**
	 * Return the index into the haystack of the given needle.
	 * If the needle is not found, return -1.
	 */
	public int indexOf(byte[] haystack, byte[] needle) {
		int c;
		int c2;
		int[] failure;

		failure = buildFailureTable(needle);
		c2 = 0;

		// Handle empty haystack cases
		if (haystack.length == 0) {
			return -1;
		}

		for (c = 0; c < haystack.length; c++) {
			while (c2 > 0 && needle[c2] != haystack[c]) {
				c2 = failure[c2 - 1];
			}
			if (needle[c2] == haystack[c]) {
				c2++;
			}
			if (c2 == needle.length) {
				return c - needle.length + 1;
			}
		}

		return -1;
	}

	private int[] buildFailureTable(byte[] needle) {
		int[] failure;
		int c2;
		int c;

		failure = new int[needle.length];
		c2 = 0;

		for (c = 1; c < needle.length; c++) {
			while (c2 > 0 && needle[c2] != needle[c]) {
				c2 = failure[c2 - 1];
			}
			if (needle[c2] == needle[c]) {
				c2++;
			}
			failure[c] = c2;
		}
		return failure;
	}
	
}
