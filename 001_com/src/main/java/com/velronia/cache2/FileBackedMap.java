/*
 * Keeps a Hashtable in memory and saves it to a UTF-8 text file, one entry per line: a key-length
 * prefix of three characters, the key, then the value's string form, ended by CRLF. The
 * constructor creates the parent directory and loads the file if it exists, and save rewrites the
 * whole file from the current entries. On load, keys are always strings, and valueType decides
 * whether values become Integer, Long or String.
 */
package com.velronia.cache2;

import com.velronia.common.exceptions.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import unnamed.Strings;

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

/**
 * A Hashtable that can be loaded from and saved to a file. Lookups are
 * performed in memory while the file is used just for loading and saving. 
 */
public class FileBackedMap<K, V> extends Hashtable<K, V> {

	/**
	 * Stays null when the constructor is given null, and then nothing is loaded and no directory
	 * is made.
	 */
	protected File file = null;
	/** Values are read as strings by default */
	protected int valueType = TYPE_STRING;
	/**
	 * Compared against valueType in load; any other value leaves loaded values as strings.
	 */
	public static final byte TYPE_STRING = 0;
	public static final byte TYPE_INTEGER = 1;
	public static final byte TYPE_LONG = 2;
	
	public File getFile() {
		return file;
	}

	/**
	 * Ensure the parent directory exists
	 * 
	 * @throws StoreException
	 */
	private void ensureParentDir() throws StoreException {
		File dir = file.getParentFile();
		if (dir.exists()) return; // OK
		// mkdirs also creates missing ancestors; failure raises StoreException with the path
		// appended.
		if (!dir.mkdirs()) {
			throw new StoreException(Strings.resolve("")+dir.getAbsolutePath());
		}
	}

	public void save() throws IOException {
		// Truncates the file, so entries removed from the map disappear from disk; UTF-8 must
		// match load.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		// Lines come out in whatever order the Hashtable's key set yields, not insertion order.
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			String slotName = key.toString();
			// Only toString is written, so on reload the value's type comes from valueType, not
			// from the saved object.
			String value = get(key).toString();
			if (slotName.length() > 999) {
				// the length prefix has only three digits, so the entry is skipped
			} else {
				StringBuffer keyAndValue = new StringBuffer();
				String slotNameLengthStr = FileUtils.pad(String.valueOf(slotName.length()), 3, '0');
				keyAndValue.append(slotNameLengthStr).append(slotName).append(value).append("\r\n");
				out.write(keyAndValue.toString());
			}
		}
		out.flush();
		out.close();
	}

	private void load() throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		
		String line;
		// readLine strips the CRLF written by save.
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String slotNameLengthStr = line.substring(0, 3);
			// -1 marks a prefix that does not parse, and such lines are skipped.
			int slotNameLength = FileUtils.toInt(slotNameLengthStr, -1);
			if (slotNameLength == -1) {
				continue;
			}
			if (line.length() < slotNameLength) {
				continue;
			}
			try {
				// If the prefix parses to 2, the key is characters 3 and 4 and everything after
				// them is the value.
				String slotName = line.substring(3, 3 + slotNameLength);
				String slotValue = line.substring(3 + slotNameLength);
				// A value that is not numeric throws here and the catch below skips the line.
				if (valueType == TYPE_INTEGER) {
					this.put((K)slotName, (V)new Integer(slotValue));
				} else if (valueType == TYPE_LONG) {
					this.put((K)slotName, (V)new Long(slotValue));
				} else {
					this.put((K)slotName, (V)slotValue);
				}
			} catch (Throwable t) {
				continue; // skip malformed lines
			}
		}
		in.close();
	}

	public FileBackedMap(File file, int valueType) throws StoreException {
		if (file == null) {
			return;
		}
		this.file = file;
		this.valueType = valueType;
		// Runs before load, so a directory that can't be created fails construction with
		// StoreException.
		ensureParentDir();
		if (file.exists()) {
            try {
            	// On IOException the failure is logged and the map keeps the entries read before
            	// it.
            	load();
            } catch (IOException ex) {
            	Logger2.log(40000, this, Strings.resolve("")+file+Strings.resolve("")+ex.getMessage());
            }
		}
	}
}
