/*
 * Keeps a map from string keys to sets of string values, loaded from a text file of lines with two
 * tokens and written back as one key-value line per value. When a case flag is false, keys or
 * values are lowercased at every entry point, so lookups and stored data share one form. Loading
 * first calls restoreBackup. When backups are enabled by a system property, save copies the file
 * aside before rewriting it and deletes the copy after a full write, so an interrupted save can be
 * recovered on the next load. A ConflictResolver can reject any loaded pair. The constructor that
 * reads from a string has no file, so save and reload do nothing for that instance.
 */
package com.velronia.commons.store;

import com.velronia.cache.ConflictResolver;
import com.velronia.cache.NullConflictResolver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map where each key maps to one or more strings. When a file is given, the entries are
 * automatically loaded from it at the time of object creation. 
 */
public class IndexFile {

	/**
	 * Each key maps to a set of values 
	 */
	private Map<String, Set<String>> entries = new Hashtable<String, Set<String>>();

	/**
	 * True if keys in the file are case-sensitive; false if they are not 
	 */
	private boolean caseSensitiveKeys;

	/**
	 * True if values in the file are case-sensitive; false if they are not 
	 */
	private boolean caseSensitiveValues;

	/** The file containing the entries */
	private File file;
	
	/** The resolver */
	private ConflictResolver resolver;
	
	private final static String emptyKey = "";

	private final static String emptyValue = "";

	/**
	 * The exception that occurred at the time of loading 
	 */
	private String loadError;

	/**
	 * Does nothing when there is no backup. A missing file is copied from the backup. A file
	 * shorter than the backup, for example 120 bytes against 400, is deleted and replaced by the
	 * backup. Failures are logged. If copying into a missing file fails, control falls through to
	 * the length check, where the missing file counts as 0 bytes long.
	 */
	private void restoreBackup(File file) {
		File backup = backup(file);
		if ( !backup.exists() )
			return;

		if (!file.exists()) {
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode("")+file+unnamed.StringDecoder.decode(""));
			if (FileInfoPrinter.createFileOperations().copyFile(backup, file)) {
				return;
			}
			else
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+backup+unnamed.StringDecoder.decode("")+file);
		}

		// If this file is smaller than the backup, copy from backup.
		//
		if (file.length() < backup.length()) {
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode("")+file+unnamed.StringDecoder.decode(""));
			if (file.delete()) {
				if (FileInfoPrinter.createFileOperations().copyFile(backup, file)) {
					return;
				}
				else {
					LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+backup+unnamed.StringDecoder.decode("")+file);
				}
			}
			else {
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+file+unnamed.StringDecoder.decode(""));
			}

		}
	}

	/**
	 * Returns true when no backup exists or the backup was deleted; a failed delete is logged and
	 * returns false, which moveToBackup and save ignore.
	 */
	private boolean deleteBackup(File file) {
		File backup = backup(file);
		if ( !backup.exists() )
			return true;
		
		if ( !backup.delete()) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+backup+unnamed.StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	
	
	/**
	 * @return the caseSensitiveKeys
	 */
	public boolean isCaseSensitiveKeys() {
		return caseSensitiveKeys;
	}

	/**
	 * Both arguments are folded the same way addEntry folds them, so the test matches stored
	 * forms; a null key or value with a case-insensitive flag throws NullPointerException from
	 * toLowerCase.
	 */
	public boolean contains(String key, String value) {
		
		if ( !caseSensitiveKeys )
			key = key.toLowerCase();
		
		if ( !caseSensitiveValues )
			value = value.toLowerCase();
		
		Set<String> values = entries.get(key);
		if ( values == null )
			return false;
		
		return values.contains(value);
	}
	
	/**
	 * Constructs an instance of this class with a NullConflictResolver and case-insensitive keys
	 * and values
	 * 
	 * @see #IndexFile(File, ConflictResolver, boolean, boolean)
	 */
	public IndexFile(File file) throws InvalidInputException {
		this(file, new NullConflictResolver(), false, false);
	}

	/**
	 * Fills the given map, not necessarily entries. Empty lines are skipped, lines with fewer than
	 * two tokens are logged with their 1-based line number and skipped, and tokens after the
	 * second are ignored.
	 */
	private void loadFrom(Map<String, Set<String>> map, Reader r) throws IOException {

		LineNumberReader lnr = new LineNumberReader(r);
		int line = 0;
		for (String s; (s = lnr.readLine()) != null;) {
			
			line++;
			if ( s.isEmpty() )
				continue;
			
			Tokenizer tk = new Tokenizer(s, unnamed.StringDecoder.decode(""), '"', false);
			if ( tk.tokenCount() < 2 ) {
				LoggingFW.log(30000, "", unnamed.StringDecoder.decode("")+line+unnamed.StringDecoder.decode(""));
				continue;
			}
			
			String key = tk.token(0);
			if (caseSensitiveKeys == false)
				key = key.toLowerCase();
			
			String value = tk.token(1);
			if (caseSensitiveValues == false)
				value = value.toLowerCase();
			
			// A non-null message from the resolver rejects the pair and is logged at level 40000;
			// null accepts it.
			if ( resolver != null ) {
				String message = resolver.resolve(key, value);
				if ( message != null ) {
					LoggingFW.log(40000, "", message);
					continue;
				}
			}
			addToMap(key, value, map);
		}
	}


	/**
	 * The backup path sits in the same directory as the file and is named after it.
	 */
	File backup( File file ) {
		return new File(file.getParentFile(), file.getName()+"");
	}
	
	/**
	 * Removes the key and all its values
	 * 
	 * @param key
	 * @return The number of values associated with the key just removed, or 0 if the key did not
	 *         exist 
	 */
	public int removeKey(String key) {
		// Example: with case-insensitive keys, removeKey("ABC") removes the key "abc" and returns
		// how many values it held, say 3.
		if ( !caseSensitiveKeys )
			key = key.toLowerCase();
		
		Set<String> set = entries.remove(key);
		if (set == null)
			return 0;
		return set.size();
	}

	/**
	 * Returns the key's live set, so changes made through it alter the map directly.
	 */
	public Set<String> addEntry(String key, String value) {
		if ( !caseSensitiveKeys )
			key = key.toLowerCase();
		
		if ( !caseSensitiveValues )
			value = value.toLowerCase();
		
		return addToMap(key, value, this.entries);
	}

	public String getLoadError() {
		return loadError;
	}

	/**
	 * @return the values of the key, or an empty set if the key does not exist
	 */
	public Set<String> find(String key) {
		// An existing key returns the stored set itself, while a missing key returns a new empty
		// set that is not linked to the map, so adding to that set has no effect.
		if ( !caseSensitiveKeys )
			key = key.toLowerCase();
		
		Set<String> values = entries.get( key );
		if ( values == null )
			return new HashSet<>();
		return values;
	}

	/**
	 * Adds a value to the map. If the key did not exist before, a new set gets created
	 * 
	 * @param key
	 * @param value
	 * @param store
	 * @return The set that was affected
	 */
	private Set<String> addToMap(String key, String value, Map<String, Set<String>> store) {
		// A value that is already present is only logged at level 10000; the set keeps a single
		// copy either way.
		Set<String> entries = store.get(key);
		if (entries == null) {
			entries = new HashSet<String>();
			entries.add(value);
			store.put(key, entries);
		}
		else {
			if (entries.contains(value)) {
				LoggingFW.log(10000, "", value+unnamed.StringDecoder.decode(""));
			}
			else
				entries.add(value);
		}
		return entries;
	}

	/**
	 * Returns the number of main keys
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Loads into a separate map and swaps it in at the end, so readers see the old entries until
	 * then; if the file is gone, the map becomes empty.
	 */
	public void reload() {
		if (file == null)
			return;

		Map<String, Set<String>> temp = new Hashtable<String, Set<String>>();
		this.loadFile(temp);
		entries = temp;
	}

	/**
	 * Returns false only when the file is still missing after the backup restore. An IOException
	 * while reading stores its message in loadError but still returns true, with the lines read
	 * before the error kept.
	 */
	private boolean loadFile(Map<String, Set<String>> map) {
		restoreBackup(file);
		if ( !file.exists() )
			return false;
		
		Reader r = null;
		try {
			r = new FileReader(file);
			loadFrom(map, r);
			r.close();
		}
		catch (IOException e) {
			loadError = e.getMessage();
		}
		
		return true;
	}
	
	/**
	 * Copies the file, rather than moving it, to the backup path after clearing any older backup;
	 * it does nothing unless backups are enabled.
	 */
	private void moveToBackup( File file ) {
		
		if ( !isBackupEnabled() ) 
			return;	
		
		deleteBackup(file);
		File backup = backup(file);
		if ( !FileInfoPrinter.createFileOperations().copyFile(file, backup)) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+file+unnamed.StringDecoder.decode("")+backup);
		}
	}

	/**
	 * Saves the entries in the map back to the file from which it was originally created  
	 */
	public void save() {

		if (file == null)
			return;

		String newLine = "\r\n";
		try {

			// limit caps how many keys are written, and 0 or less means no cap. Example: with
			// limit 2 and five keys, the check runs after each key's values are written, so the
			// values of three keys are written before the loop stops.
			int limit = Integer.parseInt(System.getProperty(unnamed.StringDecoder.decode(""), ""));
			boolean excessive = false;
			// The backup is taken before the FileOutputStream truncates the file.
			moveToBackup(file);
			FileOutputStream os = new FileOutputStream(file);
			int cnt = 0;
			for (String key : entries.keySet()) {
				cnt++;
				Set<String> values = entries.get(key);
				if (values != null) {
					for (String value : values) {
						// Each line is the key, a fixed separator, the value and CRLF, encoded
						// with the platform default charset by getBytes().
						os.write(("" + key + unnamed.StringDecoder.decode("") + value + "" + newLine).getBytes());
					}
				}

				if (limit > 0 && cnt > limit) {
					excessive = true;
					break;
				}
			}
			os.close();

			// A save cut short keeps the backup, so restoreBackup can bring back the longer file
			// on the next load; only a complete write deletes the backup.
			if (excessive) {
				LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
				return;
			}
			deleteBackup(file);
		}

		catch (IOException e) {
			// Write errors are logged rather than thrown, so a caller cannot tell a failed save
			// from a good one.
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+file);
		}
	}

	/**
	 * Constructs an object of this class. Loads the contents into memory from the given file. 
	 */
	public IndexFile(File file, ConflictResolver resolver, boolean caseSensitiveKeys, boolean caseSensitiveValues) throws InvalidInputException {
		// A null file is rejected; loading happens at once, and a file that does not exist just
		// leaves the map empty.
		if ( file == null ) 
			throw new InvalidInputException(unnamed.StringDecoder.decode(""));
		this.file = file;
		this.caseSensitiveKeys = caseSensitiveKeys;
		this.caseSensitiveValues = caseSensitiveValues;
		this.resolver = resolver;
		
		loadFile(entries);
	}

	/**
	 * @return the caseSensitiveValues
	 */
	public boolean isCaseSensitiveValues() {
		return caseSensitiveValues;
	}

	/**
	 * Constructs an object of this class in memory.
	 **/
	public IndexFile(String text, ConflictResolver resolver, boolean caseSensitiveKeys, boolean caseSensitiveValues) throws IOException {
		// No file is set, so save and reload return at once for this instance; an IOException from
		// reading the text reaches the caller.
		this.caseSensitiveKeys = caseSensitiveKeys;
		this.caseSensitiveValues = caseSensitiveValues;
		this.resolver = resolver;
		loadFrom( entries, new StringReader(text));
	}
	
	/**
	 * Backups are on when a system property, or its default, equals a fixed word, ignoring case.
	 */
	private boolean isBackupEnabled() {
		return System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")).equalsIgnoreCase(unnamed.StringDecoder.decode(""));
	}
	
	/**
	 * Merges all items from the other map to this map
	 * @param other
	 */
	public void merge( IndexFile other ) {
		
		// Values are copied into this map's sets, with new sets made for new keys, so later
		// changes to other do not reach this map; keys and values are taken as other stores them,
		// with no folding by this map's case flags.
		for ( String key : other.entries.keySet() ) {
			Set<String> values = other.entries.get(key);
			if (entries.containsKey(key)) {
				entries.get(key).addAll(values);
			}
			else {
				Set<String> newSet = new HashSet<String>();
				newSet.addAll(values);
				entries.put(key, newSet);
			}
		}
	}
	
	/**
	 * Returns the values of the key, sorted in natural String order, in a new list; a missing key
	 * gives an empty list.
	 */
	public List<String> listKeys( String key ) {
		if ( !caseSensitiveKeys )
			key = key.toLowerCase();
		
		List<String> list = new ArrayList<String>();
		
		Set<String> temp = entries.get(key);
		if ( temp == null || temp.size() <= 0 )
			return list;
		
		list.addAll(temp);
		Collections.sort(list);
		return list;
	}
	
}
