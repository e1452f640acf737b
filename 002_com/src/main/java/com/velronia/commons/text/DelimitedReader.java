package com.velronia.commons.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records of fields parted by a separator, one record a line, such as the lines of the access log.
 */
public class DelimitedReader {

	private final BufferedReader reader;
	private final char separator;

	public DelimitedReader(Reader reader, char separator) {
		this.reader = new BufferedReader(reader);
		this.separator = separator;
	}

	/**
	 * @return the fields of the next record, or null at the end
	 */
	public String[] readRecord() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == separator) {
				fields.add(line.substring(start, i));
				start = i + 1;
			}
		}
		return fields.toArray(new String[0]);
	}

	public void close() throws IOException {
		reader.close();
	}
}
