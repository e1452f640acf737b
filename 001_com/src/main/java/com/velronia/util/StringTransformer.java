/*
 * Declares one operation that maps an input string to an output string.
 */
package com.velronia.util;

public interface StringTransformer {
	public String transform(String in);
}
