/*
 * Runs one ThreadContext through its ThrottledThreader's handler on a new thread and then releases
 * that thread's slot.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

class WorkerTask implements Runnable {
	final ThrottledThreader threader;
	private final ThreadContext task;

	@Override
	public void run() {
		Thread.currentThread().setName(this.threader.name + task.value);
		LoggingFW.log(10000, "CustomSyncrifyThreader", StringDecoder.decode("") + Thread.currentThread().getName());
		// Every Throwable is caught so the slot release below always runs; without it activeCount
		// would stay raised, and submit and waitForCompletion would keep waiting on it.
		try {
			this.threader.executor.handle(task);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage(), t);
		}

		synchronized (this.threader.lock) {
			this.threader.activeCount -= 1;
		}
		LoggingFW.log(10000, "CustomSyncrifyThreader", StringDecoder.decode("") + Thread.currentThread().getName());
	}

	WorkerTask(ThrottledThreader owner, ThreadContext t) {
		threader = owner;
		task = t;
	}
}
