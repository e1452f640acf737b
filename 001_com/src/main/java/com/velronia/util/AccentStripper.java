package com.velronia.util;

import com.velronia.core.exception.ProcessingException;
import unnamed.StringDecoder;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * AccentStripper will strip accents from the characters in a string.
 */
public class AccentStripper {

	public static final String EMPTY = "";

	/**
	 * Remove the accent from the plain text characters of a string and then
	 * throw an exception if there are any non-ascii characters
	 * 
	 * @param input
	 *            String - Input text
	 * @return String - Input text stripped of any accents
	 * @throws ProcessingException
	 *             if any non-ascii characters remain after accent stripping
	 */
	public String toAscii(String input) throws ProcessingException {
		if (input == null) {
			return null;
		}
		String accentStrippedOutput = stripAccents(input);

		for (char c : accentStrippedOutput.toCharArray()) {
			if (c > 127) {
				throw new ProcessingException(StringDecoder.decode("")
						+ input);
			}
		}
		return accentStrippedOutput;
	}

	/**
	 * Remove the accent from the plain text characters of a string.
	 * 
	 * @param input
	 *            String - Input text
	 * @return String - Input text stripped of any accents
	 */
	public String stripAccents(String input) {

		if (input == null) {
			return null;
		}

		Pattern pattern = Pattern.compile(StringDecoder.decode(""));
		StringBuilder decomposed = new StringBuilder(Normalizer.normalize(input,
				Normalizer.Form.NFD));
		transliterateStrokes(decomposed);
		String result = pattern.matcher(decomposed).replaceAll(EMPTY);
		return result;
	}

	/**
	 * Replaces the letters L and l with stroke by plain L and l
	 * 
	 * @param decomposed
	 *            StringBuilder to manipulate
	 */
	private static void transliterateStrokes(StringBuilder decomposed) {
		int i = 0;
		while (i < decomposed.length()) {
			if (decomposed.charAt(i) == ((char) 0x0141)) {
				decomposed.deleteCharAt(i);
				decomposed.insert(i, 'L');
			} else if (decomposed.charAt(i) == ((char) 0x0142)) {
				decomposed.deleteCharAt(i);
				decomposed.insert(i, 'l');
			}
			i++;
		}
	}

}
