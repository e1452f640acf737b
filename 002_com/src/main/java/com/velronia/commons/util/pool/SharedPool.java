/*
 * Process-wide ObjectPool whose entries are started PoolWorker threads. The static sizes are read
 * only by the constructor, so they must be set before the first getInstance.
 */
package com.velronia.commons.util.pool;

public class SharedPool extends ObjectPool {
	private static SharedPool instance = null;
	public static int initialSize = 1;
	public static int maxSize2 = 5000;
	public static int growStep2 = 1;

	private SharedPool() {
		super(initialSize, maxSize2, growStep2);
	}

	public static SharedPool getInstance() {
		if (instance == null) {
			instance = new SharedPool();
		}
		return instance;
	}

	@Override
	public Object create() {
		PoolWorker thread = new PoolWorker();
		thread.start();
		return thread;
	}
}
