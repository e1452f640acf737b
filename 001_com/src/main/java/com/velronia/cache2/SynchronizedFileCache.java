/*
 * Wraps put, remove, containsKey and get of FileCache in the instance lock, so threads do not
 * interleave their walks and writes over the same slot files and position fields.
 */
package com.velronia.cache2;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileCache<K, V> extends FileCache<K, V> {

	public SynchronizedFileCache(File dir) {
		super(dir);
	}

    @Override
    public synchronized V put(K currentKey, V value) throws IOException {
    	return super.put(currentKey, value);
    }
    
    @Override
    public synchronized V remove(K key) throws java.io.IOException {
    	return super.remove(key);
    }
    
    @Override
    public synchronized boolean containsKey(K key) throws java.io.IOException {
    	return super.containsKey(key);
    }
    
    @Override
	public synchronized V get(K requestedKey) throws IOException {
		return super.get(requestedKey);
	}
    
}
