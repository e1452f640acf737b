/*
 * Declares a store that saves and loads data through string, count and byte arguments, and reports
 * a size and a count.
 */
package com.velronia.commons.util;

public interface DataStore {
	public void save (String buffer, String buff, String output, int count, byte ret);
	public void load (String str, String str1, String newLine, int newLineIndex, byte renderSelectAs);
	public int getSize ();
	public int getCount ();
}
