/*
 * Holds a set of reserved file names and answers exact membership lookups through isReserved. The
 * static initializer fills the set once and then computes the length of the longest name, which
 * getMaxLength returns. Both are static state shared by all callers, so every instance's iterator
 * walks the same set.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

public class ReservedNames {

	/**
	 * Initial capacity 101, matching the 101 adds below. HashSet compares with String.equals, so
	 * lookups are exact and case-sensitive. A name added twice is stored only once.
	 */
	private static Set<String> names = new HashSet<String>(101);
	/**
	 * Stays 0 while the set is empty; otherwise it ends as the length of the longest name.
	 */
	private static int maxLength = 0;

	static {
		// Each add stores one name. A value that is already present leaves the set unchanged.
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));
		names.add(StringDecoder.decode(""));

		// Runs after every add, so maxLength covers all names. For example, lengths 3, 4 and 4
		// give 4, and the second 4 changes nothing because the test is strictly greater.
		for (String name: names) {
			int len;
			if ((len = name.length()) > maxLength ) {
				maxLength = len;
			}
		}
	}

	/**
	 * Matching is on the whole string. A name that differs in case, or has an extension, is not
	 * reserved unless that exact string was added.
	 */
	public static boolean isReserved(String fileName) { return names.contains(fileName); }

	/**
	 * Since no reserved name is longer than this value, any string longer than it is certainly not
	 * reserved.
	 */
	public static int getMaxLength() { return maxLength; }

	/**
	 * Uses the static set, so every instance iterates the same names in no particular order.
	 * Calling remove on this iterator would change the shared set.
	 */
	public Iterator<String> iterator () { return names.iterator(); }
}
