/*
 * A cursor cache whose five overridden operations lock on the instance, so threads moving or
 * reading the shared current position and rewriting bucket files do not interleave.
 */
package com.velronia.cache2;

import java.io.File;
import java.io.IOException;

public class SynchronizedCursorCache<K, V> extends CursorFileCache<K, V> {

	public SynchronizedCursorCache(File dir) {
		super(dir);
	}

	@Override
	public synchronized V remove(K requestedKey) throws IOException {
		return super.remove(requestedKey);
	}

	@Override
	public synchronized V removeCurrent() throws IOException {
		return super.removeCurrent();
	}

	@Override
	public synchronized V put(K currentKey, V value) throws IOException {
		return super.put(currentKey, value);
	}

	@Override
	public synchronized V get(K requestedKey) throws IOException {
		return super.get(requestedKey);
	}

	@Override
	public synchronized V getCurrent() throws IOException {
		return super.getCurrent();
	}

}
