/*
 * Keeps a Hashtable in memory and mirrors it to a UTF-8 text file with one entry per line: a
 * three-digit key length, the key, then the value's text. The constructor loads the file once if
 * it exists, and nothing is written back until saveToDisk rewrites the whole file. valueType
 * decides how value text becomes an object again: VT_INTEGER gives Integer, VT_LONG gives Long,
 * and anything else keeps String.
 */
package com.velronia.commons.util.collection;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.StringDecoder;

public class PersistentMap<K, V> extends Hashtable<K, V> {

	public static final byte VT_STRING = 0;
	public static final byte VT_INTEGER = 1;
	public static final byte VT_LONG = 2;

	protected File dataFile;
	protected int valueType;

	/**
	 * Returns the data file
	 * 
	 * @return the data file
	 */
	public File getDataFile() {
		return dataFile;
	}

	/**
	 * Contents of the cache file are read into memory. The file contains the key-value pairs in the following format
	 * <key-length in 3 digits><KEY><VALUE><CRLF>
	 * 
	 */
	private void loadFromFile() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));

		// Read line by line
		String line;
		int keyLen;
		while ((line = reader.readLine()) != null) {

			if (line.trim().isEmpty()) {
				continue;
			}

			// Lines whose first three characters are not a number are skipped; for example
			// "003abc42" gives key length 3, key "abc" and value text "42".
			keyLen = FileUtil2.parseIntOrDefault(line.substring(0, 3), -1);
			if (keyLen == -1) {
				continue;
			}

			if (line.length() < keyLen) {
				continue;
			}

			// Any failure here, such as value text that does not parse as a number or a line too
			// short for its stated key length, drops just that line.
			try {
				String key = line.substring(3, keyLen + 3);
				String value = line.substring(keyLen + 3);
				if (valueType == VT_INTEGER) {
					put((K) key, (V) new Integer(value));

				} else if (valueType == VT_LONG) {
					put((K) key, (V) new Long(value));

				} else {
					put((K) key, (V) value);
				}

			} catch (Throwable t) {
				// Just in case key or value is malformed
			}

		} // while

		reader.close();
	}

	/**
	 * Contents of the map are written to disk
	 * 
	 */
	public void saveToDisk() throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8));

		for (Iterator it = keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			String sKey = key.toString();
			String sValue = get(key).toString();

			// Keys longer than 999 characters cannot fit the three-digit length field, so they are
			// left out of the file and are lost on the next load.
			if (sKey.length() > 999) {
				continue;
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append(FileUtil2.padLeft("" + sKey.length(), 3, '0')).append(sKey).append(sValue).append("\r\n");
			writer.write(buffer.toString());
		}

		writer.flush();
		writer.close();
	}

	public PersistentMap(File file, int valueType) throws InvalidInputException {
		super();

		// A null file gives an in-memory map that loads nothing and has no data file.
		if (file == null) {
			return;
		}

		dataFile = file;
		this.valueType = valueType;

		ensurePath();
		if (file.exists()) {
			try {
				loadFromFile();
			} catch (IOException e) {
				// A read error is only logged, and entries read before it stay in the map.
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	private void ensurePath() throws InvalidInputException {

		File dirPath = dataFile.getParentFile();

		if (dirPath == null || dirPath.exists()) {
			return;
		}

		// All missing parent directories are created, and if that fails an InvalidInputException
		// is thrown before any load is attempted.
		if (!dirPath.mkdirs()) {
			throw new InvalidInputException(StringDecoder.decode("") + dirPath.getAbsolutePath());
		}
	}

}
