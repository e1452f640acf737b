package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PersistedStringSet {
	protected Set<String> entries = new HashSet<String> ();
	
	protected abstract File getFile ();
	protected abstract void createEmpty ();
	
	public boolean contains (String path) {
		return entries.contains(path);
	}

	public boolean remove (String path) {
		return entries.remove(path);
	}

	/**
	 * Add a string to the set of paths
	 * @param path
	 * @param toLower
	 * If true, the string is converted to lower case before it is added
	 * @return
	 * Refer to java.util.Set.add(String path)
	 */
	public boolean add (String path, boolean toLower) {
		if (toLower) {
			path = path.toLowerCase();
		}
		return entries.add(path);
	}
	
    /**
     * Loads the set from its file, or creates an empty one if the file does not exist
     */
    public void load() {
    	File file = getFile(); 
        if (file.exists()) {
            FileUtils.readLinesInto (entries, file, true);
        }
        else {
        	createEmpty();
        }
    }
	
    /**
     * Saves the set to the disk
     */
    public void save() {
        try {
            FileUtil2.writeSetToFile (entries, getFile(), false);
        } catch (IOException e) {
            LoggingFW.log(40000, this, new StringBuilder (unnamed.StringDecoder.decode("")).append(getFile()).append(unnamed.StringDecoder.decode("")).append(e.getMessage()).toString());
        }
    }

	public List<String> sortedEntries () {
		List<String> results = new ArrayList<String> ();
		results.addAll(entries);
		Collections.sort(results);
		return results;
	}
}
