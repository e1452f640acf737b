package com.velronia.commons.util;

/**
 * Converts a string in some special format to a normal string
 */
public interface StringConverter {
	/**
	 * Converts one string to another
	 * @param stdIn String to convert
	 * @return Converted string
	 */
	public  String convert (String stdIn);
}
