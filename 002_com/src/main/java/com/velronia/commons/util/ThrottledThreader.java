/*
 * Hands ThreadContext objects to a TaskHandler, on the caller's thread when the limit is zero, or
 * otherwise on new threads with at most maxThreads running. submit blocks until a slot is free,
 * and startTask counts the thread in under lock. WorkerTask counts it out when the handler
 * returns, and waitForCompletion polls that count.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.support.TaskHandler;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ThrottledThreader {

	// Prefix used in the names of the worker threads
	String name;
	/**
	 * Changed only inside synchronized (lock), by startTask and WorkerTask.
	 */
	int activeCount;
	private int maxThreads;
	private int taskCounter;
	String lock = "Mutex";
	TaskHandler executor;
	private static final String loggerName = "CustomSyncrifyThreader";

	public ThrottledThreader(TaskHandler pic, int maxThreads) throws InvalidInputException {
		name = "";

		if (maxThreads < 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.executor = pic;
		this.maxThreads = maxThreads;
		activeCount = 0;
		taskCounter = 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getActiveCount() {
		return activeCount;
	}

	private void startTask(ThreadContext th) {
		synchronized (lock) {
			activeCount++;
			taskCounter++;
			// The context gets a running sequence number, which WorkerTask appends to name to form
			// its thread name.
			th.setValue(taskCounter);
		}

		WorkerTask task = new WorkerTask(this, th);
		new Thread(task).start();
	}

	public void submit(ThreadContext th) {
		if (maxThreads == 0) {
			// Run on the calling thread.
			executor.handle(th);
		} else {
			boolean waiting = true;
			while (waiting) {
				if (activeCount < maxThreads) {
					// Create a new Thread and start it
					startTask(th);
					waiting = false;
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ignore) {
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param timeout
	 *            Timeout in millis
	 */
	public void waitForCompletion(long timeout) {
		long startTime = System.currentTimeMillis();

		LoggingFW.log(10000, loggerName, StringDecoder.decode(""));

		while (activeCount > 0) {
			try {
				Thread.sleep(500);
				// The timeout is checked after each 500 ms sleep, so a timeout of 2000 returns
				// after roughly 2000 to 2500 ms; a timeout of zero or less waits until every task
				// is done.
				if (timeout > 0 && System.currentTimeMillis() > startTime + timeout) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtils.formatDuration(timeout) + StringDecoder.decode(""));
					break;
				}
			} catch (InterruptedException ignore) {
				// We just need to again sleep....
			}
		}
		LoggingFW.log(10000, loggerName, StringDecoder.decode("") + FileUtils.formatDuration(System.currentTimeMillis() - startTime));
	}
}
