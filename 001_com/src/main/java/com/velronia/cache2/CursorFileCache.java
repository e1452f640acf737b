package com.velronia.cache2;

import java.io.File;
import java.io.IOException;

/**
 * A FileCache with a current position, which allows stepping through the entries
 * sharing a key and removing the current entry.
 */
public class CursorFileCache<K, V> extends FileCache<K, V> {

	/**
	 * Creates a cursor cache. Keys and values at the current position can be
	 * fetched using {@link #getCurrentKey} and {@link #getCurrentValue} respectively.
	 * Entries added through {@link #put} never replace existing ones.
	 * @param cacheDir the root directory of the cache
	 */
	public CursorFileCache(File cacheDir) {
		super(cacheDir);
	}
	
	/**
	 * Retrieve the key for which we currently have a value.
	 */
	public K getCurrentKey() throws IOException {
		if (currentName == null) {
			return null;
		} else {
			return (K)readObject(new File(keyDir, currentName));
		}
		
	}
	
	/**
	 * Add a key-value pair without replacing an existing entry with the same key.
	 * 
	 * @throws IOException if an I/O error occurs at any stage in this operation
	 */
	@Override
	public V put(K currentKey, V value) throws IOException {
		putEntry(currentKey, value, false);
		return null;
	}
	
	/**
	 * Moves to the next entry with the current key and fetches its value.
	 * 
	 * @throws IOException 
	 */
	public V getCurrent() throws IOException {
		return super.findEntry(null, true);
	}
	
	/**
	 * Removes the entry at the current position and returns its value.
	 * <p>
	 * <em>Postcondition</em> the current position is the slot before the next
	 * entry with the same key, or cleared if there is none, so that
	 * {@link #getCurrent()} moves on to that entry.
	 */
	public V removeCurrent() throws IOException {
		if (currentName == null) {
			return null;
		} else {
			String oldCurrentName = currentName; // will be used even after deletion
			currentName = null;
			File currentKeyFile = null;
			if (!(currentKeyFile = new File(keyDir, oldCurrentName) ).exists()) {
				return null;
			}
			File currentValueFile = new File(valueDir, oldCurrentName);
			V currentValue = (V)readObject(currentValueFile);
			currentKeyFile.delete();
			currentValueFile.delete();
			while ((currentKeyFile = new File(keyDir, oldCurrentName=shiftFileName(oldCurrentName, ONE))).exists()) {
				// the first later entry with the current key decides the new position: the slot before the one it moves to
				if (currentName == null && readObject(currentKeyFile).equals(currentKey)) {
					currentName = shiftFileName(oldCurrentName, -2 * ONE);
				}
				currentKeyFile.renameTo(new File(keyDir, shiftFileName(oldCurrentName, -ONE)));
				currentValueFile = new File(valueDir, oldCurrentName);
				currentValueFile.renameTo(new File(valueDir, shiftFileName(oldCurrentName, -ONE)));
			}
			return currentValue;
		}
	}

	public V getCurrentValue() throws IOException {
		if (currentName == null) {
			return null;
		} else {
			return (V)readObject(new File(valueDir, currentName));
		}
		
	}
	

	@Override
	public V remove(K requestedKey) throws IOException {
		super.removeEntry(requestedKey, false);
		return null;
	}

	@Override
	public V get(K requestedKey) throws IOException {
		return super.findEntry(requestedKey, false);
	}


}
