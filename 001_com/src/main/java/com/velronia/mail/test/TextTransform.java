package com.velronia.mail.test;

/**
 * Implemented by objects that transform text.
 */
public interface TextTransform {

	/**
	 * @param content the text to transform
	 * @return the transformed text, or null if nothing was changed
	 */
	public abstract String apply(String content);

	public abstract String applyFilter(String content);
}
