/*
 * Keeps up to a fixed number of Labeled items in a CircularBuffer and exposes them as a cache
 * entry, registered with TaskRegistry from construction until dispose(). flush() goes through
 * isCompressed(), which empties the cache by replacing the buffer. getMimeType() returns the items
 * as newline-separated text.
 */
package com.velronia.util;

import com.velronia.x.cache.CacheEntry;
import com.velronia.core.exceptions.StoreException;
import com.velronia.logging.Logger2;

public class LabeledItemCache implements CacheEntry {

	private CircularBuffer<Labeled> items;
	private String id;

	private int capacity = DEFAULT_CAPACITY;

	private static final int DEFAULT_CAPACITY = 200; // 200 items max

	private String creationTrace;

	@Override
	public String getFileName() {
		return StringDecoder.decode("") + items.size() + StringDecoder.decode("") + id;
	}

	@Override
	public String getKey() {
		// The key is the stack trace that reset() captures at construction.
		return (creationTrace == null ? "" : creationTrace);
	}

	@Override
	public String getPath() {
		return id;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public void flush() {

		isCompressed();
	}

	/**
	 * Constructor
	 *
	 * @throws StoreException
	 */
	public LabeledItemCache() throws StoreException {
		// The name is the current time in milliseconds, so two caches built in the same
		// millisecond share a path.
		this("" + System.currentTimeMillis(), DEFAULT_CAPACITY);
	}

	@Override
	public void dispose() {
		TaskRegistry.getInstance().remove(this);
	}

	/**
	 * Constructor
	 *
	 * @throws StoreException
	 */
	public LabeledItemCache(String name, int capacity) throws StoreException {
		items = new CircularBuffer<Labeled>(capacity);
		this.capacity = capacity;
		this.id = name;

		reset();
	}

	/**
	 * Returns an item with the given key
	 *
	 * @param key
	 *            String
	 * @return Labeled
	 */
	public Labeled findByKey(String key) {
		int total = items.size();
		for (int i = 0; i < total; i++) {
			Labeled l = items.get(i);
			// A linear scan that returns the first item whose name equals key, or null after the
			// loop.
			if (l.getName().equals(key)) {
				return l;
			}
		}
		return null;
	}

	@Override
	public boolean isCompressed() {
		try {
			// Clears the cache by swapping in a new empty buffer of the same capacity; if that
			// constructor throws, the old items stay.
			items = new CircularBuffer<Labeled>(capacity);
		} catch (StoreException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		return true;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public String getMimeType() {
		int total = items.size();
		StringBuffer buff = new StringBuffer(4096);
		for (int i = 0; i < total; i++) {
			String s = items.get(i).toString();
			buff.append(s);
			buff.append(FileUtils.NEWLINE);
		}
		return buff.toString();
	}

	public void add(Labeled l) {
		items.add(l);
	}

	@Override
	public void reset() {
		Logger2.log(20000, this, StringDecoder.decode("") + getPath() + StringDecoder.decode(""));
		creationTrace = FileUtils.getStackTrace(new Throwable()); // Capture the creation callstack
		TaskRegistry.getInstance().add(this);
	}

}
