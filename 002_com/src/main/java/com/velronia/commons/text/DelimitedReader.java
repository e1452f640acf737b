/*
 * readRecord reads one line and walks it character by character, using a quoted flag to decide
 * whether a separator ends a field. When a quote is still open at the end of a line, it reads the
 * next line and carries on. Fields are collected in a list and returned as an array.
 */
package com.velronia.commons.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records of delimited text, one a line: fields are split at the separator (a comma unless told otherwise);
 * a field in double quotes may hold separators, line breaks and doubled quotes.
 */
public class DelimitedReader {

	private final BufferedReader in;
	private final char separator;

	public DelimitedReader(Reader in) {
		this(in, ',');
	}

	public DelimitedReader(Reader in, char separator) {
		this.in = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
		this.separator = separator;
	}

	/**
	 * @return the fields of the next record, null at the end of the input
	 */
	public String[] readRecord() throws IOException {
		String line = in.readLine();
		if (line == null)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0;; i++) {
			if (i == line.length()) {
				if (!quoted)
					break;
				String next = in.readLine();
				// Input that ends inside quotes returns what was gathered so far, without an
				// error.
				if (next == null)
					break;
				field.append('\n');
				line = next;
				// Setting i to -1 makes the loop's i++ restart at 0 on the new line; the line
				// break becomes '\n', so CRLF input gives LF inside the field.
				i = -1;
				continue;
			}
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"')
					field.append(c);
				else if (i + 1 < line.length() && line.charAt(i + 1) == '"')
					field.append(line.charAt(++i));
				else
					quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field and a, gives two
		// fields.
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}

	public void close() throws IOException {
		in.close();
	}
}
