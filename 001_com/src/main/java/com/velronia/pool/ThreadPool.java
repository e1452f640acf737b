/*
 * Lazily builds one shared pool of started worker threads, sized from the static fields below, so
 * those must be set before the first getInstance call.
 */
package com.velronia.pool;

public class ThreadPool extends ObjectPool {
	

	@Override
	public Object createObject() {
		WorkerThread thread  = new WorkerThread();
		thread.start();
		return thread;
	}
	
	public static ThreadPool getInstance() {
		if (ThreadPool.instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	private ThreadPool() {
		super(initialSize, maxSize, growStep);
	}


	public static int initialSize = 1, maxSize = 5000, growStep = 1;
	private static ThreadPool instance = null;
}
