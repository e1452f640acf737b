/*
 * Splits text into lines once, at construction, and serves them by zero-based index.
 */
package com.velronia.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class TextLines {
	ArrayList<String> lines = new ArrayList<String>();
	
	public String getLine(int idx) {
		// An index outside 0 to lineCount()-1 throws IndexOutOfBoundsException.
		return lines.get(idx);
	}

	public TextLines(String txt) {
		
		this.parseLines(txt);
	}

	public int lineCount() {
		return this.lines.size();
	}
	
	private void parseLines(String txt) {
		LineNumberReader lr = new LineNumberReader(new StringReader(txt));
		String line;
			try {
				// readLine removes the line endings, so "a\nb\n" gives two lines and an empty
				// string gives none.
				while((line = lr.readLine())!=null) {
					this.lines.add(line);
				}
			} catch (IOException e) {
			}
	}
}
