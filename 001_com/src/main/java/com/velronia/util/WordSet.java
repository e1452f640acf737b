/*
 * Holds a fixed set of decoded words in a static HashSet, filled once at class initialization,
 * together with the length of the longest word. contains does exact, case-sensitive lookups.
 * getMaxLength returns the precomputed bound, and iterator walks the same shared set in HashSet
 * order.
 */
package com.velronia.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

public class WordSet {
    /**
     * HashSet rounds the requested capacity of 101 up to a 128-bucket table, which with the
     * default load factor of 0.75 resizes once it holds more than 96 distinct words.
     */
    private static Set<String> words = new HashSet<>(101);

    /**
     * Stays 0 until the static block's scan finishes; class initialization completes before any
     * static method runs, so callers only see the final value.
     */
    private static int maxLength = 0;

    static {
        // Duplicate decoded words collapse in the set, so its size can be smaller than the 101 add
        // calls below.
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        words.add(StringDecoder.decode(""));
        // remember the length of the longest word
        Iterator<String> iterator = words.iterator();
        while (iterator.hasNext()) {
            int length = iterator.next().length();
            if (length > maxLength) {
                maxLength = length;
            }
        }
    }

    /**
     * Matching uses String.equals and hashCode, so case and surrounding whitespace must match
     * exactly.
     */
    public static boolean contains(String word) {
        return words.contains(word);
    }

    /**
     * An instance method over the static set: every WordSet instance iterates the same words, and
     * Iterator.remove would change the set for all callers.
     */
    public Iterator<String> iterator() {
        return words.iterator();
    }

    /**
     * Fixed after class initialization, since no method of this class writes maxLength again.
     */
    public static int getMaxLength() {
        return maxLength;
    }
}
