/*
 * Cuts text to at most length characters. Null text, or text no longer than length, comes back as
 * it is, and a negative length gives an empty string.
 */
package com.velronia.sradef.util;

/**
 * Renders the truncating page tag: the tag's text cut to the length that the tag names.
 */
public class TagRenderer {
	private static TagRenderer instance = null;

	public static synchronized TagRenderer getInstance() {
		if (instance == null) {
			instance = new TagRenderer();
		}
		return instance;
	}

	public String render(String text, int length) {
		if (text == null || text.length() <= length) {
			return text;
		}
		return text.substring(0, Math.max(length, 0));
	}
}
