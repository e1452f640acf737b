/*
 * Decodes MIME encoded-word header text and rejoins a range of its Tokenizer tokens with the same
 * separator.
 */
package com.velronia.core.util.text;

import com.velronia.commons.util.Tokenizer;

import javax.mail.internet.MimeUtility;

/**
 * Text helpers for header values.
 */
public class Utils {

	/**
	 * Decodes an encoded header text and returns its tokens from index first up to (not including) index last,
	 * joined by the separator; an empty string when the text has no such tokens.
	 */
	public static String decodeAndExtractName(String text, String separator, int first, int last) throws Exception {
		String decoded = MimeUtility.decodeText(text);
		Tokenizer tok = new Tokenizer(decoded, separator);
		StringBuilder name = new StringBuilder();
		// Stops at last or at the token count, whichever comes first, so indices past the end are
		// ignored rather than failing; each token is trimmed before joining.
		for (int i = first; i < last && i < tok.countTokens(); i++) {
			if (name.length() > 0) {
				name.append(separator);
			}
			name.append(tok.getToken(i).trim());
		}
		return name.toString();
	}
}
