/*
 * Runs the queue's first-entry read, poll, put, get and remove synchronized on the queue instance,
 * so only one thread at a time reads or moves entries through these calls.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileQueue<K, V> extends FileQueue<K, V> {

	public SynchronizedFileQueue(File property) {
		super(property);
	}

	@Override
	public synchronized V readFirst() throws IOException {
		return super.readFirst();
	}

	@Override
	public synchronized V poll() throws IOException {
		return super.poll();
	}

	@Override
	public synchronized V put(K key, V val) throws IOException {
		return super.put(key, val);
	}

	@Override
	public synchronized V get(K key) throws IOException {
		return super.get(key);
	}
	
	@Override
	public synchronized V remove(K key) throws IOException {
		return super.remove(key);
	}

}
