package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public abstract class ObjectPool {

	private Vector<PoolEntry> entries;
	/**
	 * This retry limit only comes into play when acquired objects are returned and when objects are being created dynamically.
	 *
	 */
	private static final int RETRY_LIMIT = 2;
	private static final int waitMillis = 1000;
	private int nextIndex;
	protected int growStep;
	protected int minSize;
	protected int maxSize;

	public int size() {
		return entries.size();
	}

	public int countAvailable() {
		int count = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).inUse) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Creates a new Object when there is no more available Object in the pool to serve the request.
	 */
	public abstract Object create();

	/**
	 * Acquires an available Object from the pool and marks it as taken. When no Object is available the pool grows by
	 * 'growStep' entries, up to 'maxSize', and returns the first new one. Otherwise it waits and retries.
	 */
	synchronized public Object acquire() {
		Object obj = null;
		int tries = 0;
		do {
			int entriesSize = entries.size();

			if (nextIndex >= entriesSize) nextIndex = 0;

			int i = nextIndex;
			for (; i < entriesSize; i++) {
				// If this object is available, we have a winner.
				if ((entries.get(i)).inUse) {
					PoolEntry e = entries.get(i);
					obj = e.value;
					i++;
					e.inUse = false;
					e.lastUsed = System.currentTimeMillis();
					if (i == maxSize) {
						nextIndex = 0;
					} else {
						nextIndex = i;
					}
					break;
				}
			}

			// Did we find an object?
			if (obj != null) {
				return obj;
			}

			LoggingFW.log(10000, this, StringDecoder.decode("")+entries.size());

			// If we get here, it means we didn't find an object on the first pass.
			// We will try to create a new ones to grow the pool if we haven't reached the threshold
			if (tries < 1 && entries.size() < maxSize) {
				// Add new entries to the pool
				int length = entries.size();
				int maxCanAdd = Math.min(growStep, maxSize - length);
				for (int j = 0; j < maxCanAdd; j++) {
					PoolEntry e = new PoolEntry();
					e.inUse = true;
					e.value = create();
					e.lastUsed = System.currentTimeMillis();
					entries.add(e);
				}
				// Get the first one
				obj = entries.get(length).value;
				// Mark the first new entry as taken
				(entries.get(length)).inUse = false;

				return obj;
			}

			if (obj == null && tries < RETRY_LIMIT) {
				tries++;
				try {
					// This one wait method does not need a synchronized block of the variable
					wait(waitMillis);
				} catch (InterruptedException ie) {
					// No interest
				}
			}
		} while (obj == null && tries < RETRY_LIMIT);

		return obj;
	}

	public ObjectPool(int minSize, int maxSize, int growStep) {
		this.minSize = Math.max(1, minSize); // Never lower than 1
		this.maxSize = Math.max(minSize, maxSize); // Ensure 'maxSize' never goes
		// lower than minSize.
		this.growStep = Math.min(maxSize - minSize, growStep); // Don't let the
		// pool to grow
		// larger tha 'maxSize'
		entries = new Vector<PoolEntry>(maxSize, growStep);
		for (int i=0; i<minSize; i++) {
			PoolEntry pe = new PoolEntry();
			pe.inUse = true; // Start out as available
			pe.value = create();
			entries.add(pe);
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Returns a list of objects that are stale.
	 */
	public List<PoolEntry> getStaleEntries(long interval) {
		List<PoolEntry> list = new ArrayList<PoolEntry>(entries.size());

		for (int i = 0; i < entries.size(); i++) {
			PoolEntry entry = entries.get(i);
			if (!entry.inUse && (entry.lastUsed + interval) < System.currentTimeMillis()) {
				list.add(entry);
			}
		}
		return list;
	}

	/**
	 * Releases the designated object back into the pool and makes it available
	 * for use.
	 */
	synchronized public void release(Object value) throws ArrayStoreException {
		boolean found = false;
		for (int i = 0; i < entries.size(); i++) {

			// If we find the matching Object,
			// mark it as available and update
			// its last used time
			PoolEntry e = entries.get(i);
			if (e.value == value) {
				found = true;
				e.inUse = true;
				e.lastUsed = System.currentTimeMillis();
				break;
			}
		}

		// Couldn't find the specified object. This means someone is trying to
		// release an object that is not part of the pool.
		if (!found) {
			throw new ArrayStoreException(StringDecoder
					.decode(""));
		}

	}
}
