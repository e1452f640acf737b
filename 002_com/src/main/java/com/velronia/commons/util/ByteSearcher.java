/*
 * Finds the first offset of a byte pattern in a byte array with the Knuth-Morris-Pratt scan, or
 * returns -1 when the pattern is absent.
 */
package com.velronia.commons.util;

public class ByteSearcher {
	public int indexOf(byte[] data, byte[] pattern) {
		int[] failure = buildFailureTable(pattern);
		
		int j=0;
		if (data.length == 0) return -1;
		
		for (int i = 0; i < data.length; i++) {
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) { j++; }
			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * failure[i] is the length of the longest proper prefix of p that ends at i. For the bytes
	 * ABAB it is 0,0,1,2.
	 */
	private int[] buildFailureTable(byte[] p) {
		int[] failure = new int[p.length];

		int j=0;
		for (int i = 1; i < p.length; i++) {
			while (j > 0 && p[j] != p[i]) {
				j = failure[j - 1];
			}
			if (p[j] == p[i]) {
				j++;
			}
			failure[i] = j;
		}

		return failure;
	}
}
