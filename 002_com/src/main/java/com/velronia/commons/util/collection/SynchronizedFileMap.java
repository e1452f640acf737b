package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * This Map supports multithreaded access for reading and writing. A method
 * invoking a method of this class must not worry about synchronization. Of
 * course when reading and writing, you *must* catch IOExceptions.
 */
public class SynchronizedFileMap<K, V> extends FileBackedMap<K, V> {

	@Override
	public synchronized boolean containsKey(K key) throws IOException {
		return super.containsKey(key);
	}

	@Override
	public synchronized V getRecent(K key) throws IOException {
		return super.getRecent(key);
	}

	public SynchronizedFileMap(File baseDir) {
		super(baseDir);
	}

	@Override
	public synchronized V get(K key) throws IOException {
		return super.get(key);
	}

	/**
	 * 
	 * Store the Object value associated with the Object key.
	 */
	@Override
	public synchronized V put(K key, V value) throws IOException {
		return super.put(key, value);
	}
}
