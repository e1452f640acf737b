package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is used to store data backed by a file in the file system. Many
 * classes need to store their data in a text file. This class is a good
 * starting point for that.
 */
public abstract class FileBackedData {
	/** Time in milliseconds at which the file was last read */
	protected long lastRead = 0;
	/** Entries read from the file */
	protected Collection<String> data;
	/** Is duplicates allowed in the file */
	protected boolean duplicatesAllowed = false;
	/** Should the data in the file be stored as case sensitive */
	protected boolean caseSensitive = false;
	/** Should the file be created if it does not exist */
	protected boolean createDummyIfMissing = false;

	/**
	 * Constructor
	 * 
	 * @param duplicatesAllowed
	 *            True if the file can have duplicate values
	 * @param caseSensitive
	 *            True if the file is case sensitive
	 * @param createDummyIfMissing
	 *            True if the dummy file should be created
	 */
	public FileBackedData(boolean duplicatesAllowed, boolean caseSensitive,
			boolean createDummyIfMissing) {
		super();
		this.duplicatesAllowed = duplicatesAllowed;
		this.caseSensitive = caseSensitive;
		this.createDummyIfMissing = createDummyIfMissing;
		readFile();
	}

	/**
	 * Reads the input file if necessary. Override this method in derived classes
	 * for customized behavior
	 * 
	 * @return True if read has been performed
	 */
	protected boolean readIfNecessary() {
		// If the file needs to be read, read it else return false
		File inputFile = getFile();
		if (inputFile.exists() == false) {
			;
		} else if (inputFile.lastModified() <= lastRead) {
			return false;
		}
		readFile();

		return true;
	}

	/**
	 * Reads the file. Override this method in derived classes for
	 * customized behavior
	 */
	protected void readFile() {
		File inputFile = getFile();

		// File is missing - create a dummy if allowed
		if (inputFile.exists() == false) {
			if (createDummyIfMissing) {
				createDummyFile(inputFile);
			}
		}

		if (inputFile.exists() == false) {
			// Add the default entries
			if (data == null) {
				data = new ArrayList<String>();
				addDefaultEntries();
				// Do not change last read otherwise the file will never be read.
				lastRead = 0;
			}
		} else {
			Collection<String> newList;
			if (duplicatesAllowed) {
				newList = new HashSet<String>();
			} else {
				newList = new ArrayList<String>();
			}

			// Read the file data
			FileUtils.readLinesInto(newList, inputFile, caseSensitive == false);
			data = newList;
			// Add the default entries
			addDefaultEntries();

			// Set the last read time to current time
			lastRead = System.currentTimeMillis();
		}
	}

	/**
	 * Creates a dummy file based on the input parameter
	 * 
	 * @param fileToCreate
	 */
	protected void createDummyFile(File fileToCreate) {
		try {
			String fileDesc = getFileDescription();
			LineNumberReader reader =  new LineNumberReader(new StringReader(fileDesc));
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ( (line = reader.readLine()) != null) {
				sb.append(StringDecoder.decode("")).append(line).append(FileUtils.LINE_SEPARATOR);
			}
			sb.append(FileUtils.LINE_SEPARATOR);
			
			sb.append(getDefaultData()).append(FileUtils.LINE_SEPARATOR);
			FileUtils.writeFile(fileToCreate, sb.toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileToCreate + StringDecoder.decode("")
					+ e.getMessage());
		}
	}

	/**
	 * Adds the default data. Default implementation does nothing; override for
	 * custom behavior.
	 */
	protected void addDefaultEntries() {
	}

	/**
	 * Returns the file to read the data from
	 * 
	 * @return File
	 */
	protected abstract File getFile();

	/**
	 * Returns the default data. This would be added at the end of the dummy file. 
	 * @return Default data. Empty by default.
	 */
	protected String getDefaultData() {
		return "";
	}

	/**
	 * Returns a description of the file to add to the dummy file when it is created
	 * @return Description of the file
	 */
	protected String getFileDescription () {
		return StringDecoder.decode("");
	}
	/**
	 * Checks to see if the given value exists in the data
	 * 
	 * @param value
	 *            String
	 * @return boolean True if the value exists
	 */
	public boolean containsValue(String value) {
		if (data == null) {
			return false;
		}
		if (caseSensitive == false) {
			value = value.toLowerCase();
		}
		return data.contains(value);
	}

	/**
	 * Returns a shallow copy of the data
	 * 
	 * @param sort True if the copy should be sorted
	 * @return List <String>
	 */
	public List<String> getData(boolean sort) {
		List<String> exceptionList = new ArrayList<String>();
		if (data != null) {
			exceptionList.addAll(data);
		}
		if (sort) {
			Collections.sort(exceptionList);
		}
		return exceptionList;
	}
}
