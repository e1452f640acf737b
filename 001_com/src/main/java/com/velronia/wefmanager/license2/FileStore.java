/*
 * Builds files from data that arrives in pieces, keyed by an address string. The first writeFile
 * for an address creates an entry with a temp file and a label, and each call appends its piece to
 * that file. getFile and getLabel look the entry up, and deleteFile removes both the file and the
 * entry. A single shared instance from getInstance holds the table.
 */
package com.velronia.wefmanager.license2;

import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An instance of this class holds the file information
 */
public class FileStore {

	private static FileStore instance = null;
	private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();

	/**
	 * Pairs the temp file that TempFileManager creates with the entry and the label from the first
	 * write; labels passed later for the same address are ignored.
	 */
	private static class Entry{
		File file;
		String label;

		Entry(String label){
			file = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
			this.label = label;
		}
	}

	/**
	 * static getInstance() method
	 * 
	 */
	public static FileStore getInstance() {
		if ( instance == null )
			instance = new FileStore();
		return instance;
	}

	private FileStore() {}

	public File getFile(String addr){
		Entry entry = entries.get(addr);
		if ( entry == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + addr);
			return null;
		}
		return entry.file;
	}

	public String getLabel(String addr){
		Entry entry = entries.get(addr);
		if ( entry == null ){
			LoggingFW.log(30000, this, StringDecoder.decode("") + addr);
			return null;
		}
		return entry.label;
	}

	/**
	 * position and total are not read, so pieces land in call order. An IOException is logged and
	 * the file is still returned.
	 */
	public File writeFile(String addr, int position, int total, byte data[], String label) {

		Entry entry = entries.get(addr);
		
		// Have not encountered that file yet
		if (entry == null){
			entry = new Entry(label);
			entries.put(addr, entry);
		}

		FileOutputStream output = null;
		try {
			// append = true
			output = new FileOutputStream(entry.file, true);
			output.write(data);
			output.flush();
			output.close();
		}
		catch ( IOException ex ) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ entry.file + StringDecoder.decode("") + ex.getMessage());
		}

		return entry.file;
	}

	/**
	 * Removes the file from the store
	 * 
	 */
	public void deleteFile(String addr) {
		Entry entry = entries.get(addr);
		
		if ( entry == null ){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		entry.file.delete();
		entries.remove(addr);
	}

}
