/*
 * Every public constructor funnels into the private one, which scans the text once and fills two
 * parallel lists, the tokens and the offset in the text where each token starts. Accessors read
 * the token list by index, and getRemainder uses the offsets to return raw text. Null or empty
 * text gives no tokens at all. The many short methods at the end only rename these accessors.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a line of text into tokens at each occurrence of a delimiter and gives them by position.
 * Empty tokens between two delimiters count as tokens unless the constructor is told to drop them,
 * so fixed-position records keep their field numbers. Optionally a quote character groups text
 * that holds delimiters.
 */
public class Tokenizer implements Iterable<String> {

	private final String text;
	private final List<String> tokens = new ArrayList<String>();
	private final List<Integer> starts = new ArrayList<Integer>();

	public Tokenizer(String text, String delimiter) {
		this(text, delimiter, true);
	}

	/**
	 * @param returnEmptyTokens false drops the empty tokens that stand between two delimiters
	 */
	public Tokenizer(String text, String delimiter, boolean returnEmptyTokens) {
		// A quote character of 0 means quotes are not recognised.
		this(text, delimiter, (char) 0, false, returnEmptyTokens);
	}

	public Tokenizer(String text, char delimiter, boolean returnEmptyTokens) {
		this(text, String.valueOf(delimiter), returnEmptyTokens);
	}

	/**
	 * @param quote delimiters between a pair of these characters don't split; the quotes are left out
	 * @param quoteEndsToken true: a closing quote ends the token, what follows it up to the next delimiter is dropped
	 */
	public Tokenizer(String text, String delimiter, char quote, boolean quoteEndsToken) {
		this(text, delimiter, quote, quoteEndsToken, true);
	}

	private Tokenizer(String text, String delimiter, char quote, boolean quoteEndsToken, boolean returnEmptyTokens) {
		this.text = text;
		// Null or empty text gives zero tokens even when empty tokens are kept, and text stays
		// null so that getTokenAt can return null.
		if (text == null || text.length() == 0)
			return;
		// Without a delimiter the whole text is one token.
		if (delimiter == null || delimiter.length() == 0) {
			add(text, 0, returnEmptyTokens);
			return;
		}
		StringBuilder token = new StringBuilder();
		boolean quoted = false, closed = false;
		int i = 0, start = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A quote toggles quoting; with quoteEndsToken, text after the closing quote is
			// dropped up to the next delimiter. For the text "a,b"x,c with delimiter ',', this
			// gives a,b and c, and without quoteEndsToken it gives a,bx and c.
			if (quote != 0 && c == quote) {
				quoted = !quoted;
				closed = !quoted && quoteEndsToken;
				i++;
			} else if (!quoted && text.startsWith(delimiter, i)) {
				add(token.toString(), start, returnEmptyTokens);
				token.setLength(0);
				closed = false;
				i += delimiter.length();
				// The next token starts just after the delimiter; getRemainder relies on this
				// offset.
				start = i;
			} else {
				if (!closed)
					token.append(c);
				i++;
			}
		}
		// The last token is always attempted, so "a,,b" gives "a", "" and "b", or only "a" and "b"
		// when empty tokens are dropped, and "a," ends with an empty token.
		add(token.toString(), start, returnEmptyTokens);
	}

	private void add(String token, int start, boolean returnEmptyTokens) {
		// Offsets are added only together with tokens, which keeps the two lists the same length
		// and index-aligned.
		if (returnEmptyTokens || token.length() > 0) {
			tokens.add(token);
			starts.add(start);
		}
	}

	public int countTokens() {
		return tokens.size();
	}

	/** @return the token at index, null if there is none */
	public String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : null;
	}

	/** @return the token at index, "" if there is none (null if the text was null) */
	public String getTokenAt(int index) {
		return getTokenOrDefault(index, text == null ? null : "");
	}

	public String getTokenOrDefault(int index, String defaultValue) {
		String token = getToken(index);
		return token == null ? defaultValue : token;
	}

	public int getInt(int index, int defaultValue) {
		try {
			// A missing token makes trim throw a NullPointerException, which is caught along with
			// NumberFormatException; " 42 " parses as 42.
			return Integer.parseInt(getToken(index).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public long getLong(int index, long defaultValue) {
		try {
			return Long.parseLong(getToken(index).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public String[] getTokens() {
		return tokens.toArray(new String[tokens.size()]);
	}

	/** @param skipEmpty true leaves the empty tokens out */
	public String[] getTokens(boolean skipEmpty) {
		List<String> list = new ArrayList<String>();
		for (String token : tokens)
			if (!skipEmpty || token.length() > 0)
				list.add(token);
		return list.toArray(new String[list.size()]);
	}

	/** @return the text from the token after index to the end, delimiters included; "" after the last token */
	public String getRemainder(int index) {
		// The remainder is cut from the original text, quotes included: "a,b,c" has starts 0, 2
		// and 4, so getRemainder(0) is "b,c" and getRemainder(2) is "".
		return index >= 0 && index + 1 < tokens.size() ? text.substring(starts.get(index + 1)) : "";
	}

	public Iterator<String> iterator() {
		// The iterator runs over a copy, and its remove throws UnsupportedOperationException.
		return Arrays.asList(getTokens()).iterator();
	}

	// The names the callers use for the members above

	public int count() {
		return countTokens();
	}

	public int size() {
		return countTokens();
	}

	public int tokenCount() {
		return countTokens();
	}

	public int getTokenCount() {
		return countTokens();
	}

	public int getCount() {
		return countTokens();
	}

	public int fieldCount() {
		return countTokens();
	}

	public int getFormat() {
		return countTokens();
	}

	public String token(int index) {
		return getToken(index);
	}

	public String tokenAt(int index) {
		return getToken(index);
	}

	public String get(int index) {
		return getToken(index);
	}

	public String field(int index) {
		return getToken(index);
	}

	public String getField(int index) {
		return getToken(index);
	}

	public String nextToken(int index) {
		return getToken(index);
	}

	public String getPart(int index) {
		return getToken(index);
	}

	public String getString(int index) {
		return getToken(index);
	}

	public String tokenOrDefault(int index, String defaultValue) {
		return getTokenOrDefault(index, defaultValue);
	}

	public String getFieldOr(int index, String defaultValue) {
		return getTokenOrDefault(index, defaultValue);
	}

	public String[] getFields() {
		return getTokens();
	}

	public String[] tokenize() {
		return getTokens();
	}

	public String getRawToken(int index) {
		// Gives the raw text after the token at index, not that token itself.
		return getRemainder(index);
	}
}
