/*
 * Keeps a set of strings in memory and persists it one entry per line to a file chosen by the
 * subclass through getFile. load reads the file into the set, or calls the subclass's
 * onMissingFile hook when the file does not exist. save writes the whole set back and logs, rather
 * than throws, any IOException. Lookups and removals match exactly, so callers that add entries
 * with lowerCase set must pass lower-case names to contains and removeEntry.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * A set of string entries that is loaded from and saved to the file returned by {@link #getFile()}.
 */
public abstract class FileBackedSet {
	/**
	 * A HashSet, so duplicates collapse and the iteration order is undefined; getSortedEntries
	 * gives a stable order.
	 */
	protected Set<String> entries							= new HashSet<String>();
	public boolean contains(String containsDirectory) {
		return entries.contains(containsDirectory);
	}
	
	public void load() {
		File f									= getFile();
		if ( f.exists() ) {
			FileUtils.readLinesInto(entries, f, true);
		}
		else {
			onMissingFile();
		}
		
	}
	
	/**
	 * Returns false when the entry, after optional lower-casing, is already present.
	 */
	public boolean addEntry(String entry, boolean lowerCase ) {
		if ( lowerCase ) entry				= entry.toLowerCase();
		return entries.add(entry);
	}
	public void save() {
		try {
			// Writes the current entries to the same file that load reads.
			FileUtil2.writeSetToFile( entries, getFile(), false );
		}
		catch( IOException e ) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append( getFile()).append(StringDecoder.decode("")).append(e.getMessage()).toString() );
		}
	}
	
	
	/**
	 * Returns true only if the exact string was present.
	 */
	public boolean removeEntry( String entryName ) {
		return entries.remove(entryName);
		
	}
	
	protected abstract File getFile();
	protected abstract void onMissingFile();
	
	/**
	 * Returns the entries as a sorted list.
	 */
	public List<String> getSortedEntries() {
		List<String> all		= new ArrayList<String>();
		all						.addAll( entries );
		Collections.sort(all);
		return all;
	}
}
