/*
 * Reads the whole input as UTF-8, replaces ${name} references from the Properties in one regex
 * pass, and writes the result with a single write. The error count is reset at the start of each
 * copy.
 */
package com.velronia.codes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies a stream, putting the value of each property in place of its ${name}. A name that no property holds is
 * left as it stands, counted as an error and told to the writer.
 */
public class FileCopier {

	/**
	 * A name is one or more characters up to the first closing brace, so "${}" does not match.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	private PrintWriter writer;
	private Properties properties = new Properties();
	private int errorCount;

	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/** The errors of the last copy. */
	public int getErrorCount() {
		return errorCount;
	}

	/** False: the output of a copy that had errors is not kept. */
	public boolean keepsOutputOnError() {
		return false;
	}

	public void copy(InputStream in, OutputStream out) {
		errorCount = 0;
		try {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = REFERENCE.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = properties.getProperty(m.group(1));
				if (value == null) {
					errorCount++;
					// The writer must be set before copy, because every unknown reference and
					// every IO failure is printed to it.
					writer.println(m.group());
					value = m.group();
				}
				// quoteReplacement keeps any $ or backslash in a value literal. Example: "a=${x}"
				// with x=1 gives "a=1", while an unknown ${y} is written back unchanged.
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			m.appendTail(sb);
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			errorCount++;
			writer.println(e.getMessage());
		}
	}
}
