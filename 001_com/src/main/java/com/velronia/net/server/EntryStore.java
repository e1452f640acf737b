/*
 * Keeps the single in-memory list of server entries, which is read from and written back to one
 * text file. The instance is created lazily and loads the file in its constructor. So setFile must
 * run before the first getInstance call for that load to read the new file; after that, an
 * explicit load is needed. add and clear change only memory until save rewrites the file.
 */
package com.velronia.net.server;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class EntryStore {

	private List<ServerEntry> entries;
	private static File file = new File(StringDecoder.decode(""));
	private static EntryStore instance = null;

	public static void setFile(File file) {
		EntryStore.file = file;
	}

	public static EntryStore getInstance() {
		if (instance == null) instance = new EntryStore();
		return instance;
	}

	public void save() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")).append("\r\n");
		for (int i = 0; i < entries.size(); i++) {
			sb.append(entries.get(i).toString()).append("\r\n");
		}
		FileUtil2.writeFile(getFile(), sb.toString());
	}

	private EntryStore() {
		super();
		entries = new ArrayList<ServerEntry>();
		load();
	}

	public ServerEntry peekFirst() {
		if (entries.size() > 0) return entries.get(0);
		return null;
	}

	public void load() {
		// First check if file exists
		File file = getFile();
		// A missing file leaves the current entries untouched. They are cleared only after the
		// file has been opened.
		if (!file.exists()) return;

		FileReader fr;
		LineNumberReader lnr;
		String line;
		ServerEntry entry;

		try {
			fr = new FileReader(file);
			lnr = new LineNumberReader(fr);

			entries.clear();
			while ((line = lnr.readLine()) != null) {
				// Lines whose trimmed text starts with the decoded prefix are skipped without
				// being parsed.
				if (!line.trim().startsWith(StringDecoder.decode(""))) {

					// Load entry
					entry = new ServerEntry(line);
					
					// Lines that could not be parsed are skipped
					if(!entry.isLoaded()) {
						continue;
					}
					
					LoggingFW.log(10000, this, new StringBuilder().append(StringDecoder.decode("")).append(entry.toString()).toString());
					entries.add(entry);
				}
			}

			lnr.close();
			fr.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

	}

	public ServerEntry findEntry(String searchKey) {

		for (int i = 0; i < entries.size(); i ++) {
			// Keys match case-insensitively, and the first match wins.
			if (entries.get(i).getKey().equalsIgnoreCase(searchKey)) return entries.get(i);
		}

		return null;
	}

	public void clear() {
		entries.clear();
	}

	public void add(ServerEntry entry, boolean prepend) {
		if (prepend) {
			// With prepend set, every entry is dropped, so the new one becomes the only entry.
			// Otherwise any entry whose key matches, ignoring case, is removed, and the new one
			// goes to the end.
			entries.clear();
		} else {
			// Remove if same entry exists entry
			ServerEntry found = findEntry(entry.getKey());
			if (found != null) entries.remove(found);
		}

		// Add now
		entries.add(entry);
	}

	public static File getFile() {
		return file;
	}
}
