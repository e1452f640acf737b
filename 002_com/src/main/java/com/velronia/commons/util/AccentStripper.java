package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.text.Normalizer;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

/**
 * <p/> Class <code>AccentStripper</code> strips all accents from any input
 * string, e.g. "Crème brûlée" -> "Creme brulee".
 */
public class AccentStripper {

	public static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * Removes all accents from input string and replaces them with equivalent
	 * ASCII characters.
	 * 
	 * @param input
	 *            source string
	 * @return string stripped from all accent symbols, or null if input is null
	 */
	public String stripAccents(final String input) {
		if (input == null) return null;
		Pattern pattern = Pattern.compile(StringDecoder.decode("")); //$NON-NLS-1$
		StringBuilder decomposed = new StringBuilder(Normalizer.normalize(input, Normalizer.Form.NFD));
		replacePolishLetters(decomposed);
		return pattern.matcher(decomposed).replaceAll(EMPTY);
	}

	/**
	 * Removes all accents from input string and verifies that the result
	 * contains only 7-bit ASCII characters.
	 * 
	 * @param input
	 *            source string
	 * @return string stripped from all accent symbols, or null if input is null
	 * @exception VelroniaException if a non-ASCII character remains
	 */
	public String normalizeToAscii(final String input) throws VelroniaException {
		if (input == null) return null;

		String result = stripAccents(input);
		for (char c : result.toCharArray()) {
			// 7-bit ASCII set contains 128 characters
			if (c > 0x007F) {
				throw new VelroniaException(StringDecoder.decode("") + input); //$NON-NLS-1$
			}
		}
		return result;
	}

	private static void replacePolishLetters(final StringBuilder decomposed) {
		//remove ł and Ł (polish letters), because they can't be
		//decomposed
		for (int i = 0; i < decomposed.length(); ++i) {
			if (decomposed.charAt(i) == '\u0141') {
				decomposed.deleteCharAt(i);
				decomposed.insert(i, 'L');
			}
			else if (decomposed.charAt(i) == '\u0142') {
				decomposed.deleteCharAt(i);
				decomposed.insert(i, 'l');
			}
		}
	}
}
