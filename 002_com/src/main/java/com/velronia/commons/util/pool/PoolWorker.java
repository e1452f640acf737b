package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Pooled worker thread. Waits until notified, runs its
 * {@link ResultHandler} with the current result and then
 * returns itself to the SharedPool via SharedPool.release().
 */
public class PoolWorker extends Thread {

	private volatile Object result;
	private volatile ResultHandler handler;

	@Override
	public void run() {
		while (true) {
			awaitWork();

			if (handler != null) {
				try {
					handler.accept(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				SharedPool.getInstance().release(this);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("")
								+ e.getMessage() + StringDecoder.decode("")
								+ Thread.currentThread().getName());
			}
		}
	}

	public void setHandler(ResultHandler handler) {
		this.handler = handler;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Blocks until the thread is notified.
	 */
	protected synchronized void awaitWork() {
		try {
			wait();
		} catch (InterruptedException e) {
			// Resume execution after interruption
		}
	}
}
