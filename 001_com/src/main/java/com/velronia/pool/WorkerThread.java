/*
 * Each worker loops forever: it blocks on its own monitor, runs the listener with the current
 * payload, then returns itself to the shared ThreadPool, logging and continuing if that release
 * fails.
 */
package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class WorkerThread extends Thread {

	private volatile Callback listener;
	private volatile Object payload;

	public void setListener(Callback listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		while (true) {
			suspendOperation();
			if (listener != null) {
				try {
					listener.handle(this.payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				ThreadPool.getInstance().release(this);
			} catch (RuntimeException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + Thread.currentThread().getName());
			}
		}
	}

	protected synchronized void suspendOperation() {
		try {
			// Waking needs a notify on this thread object or an interrupt; both fall through to
			// one more run of the loop.
			wait();
		} catch (InterruptedException e) {
		}
	}

	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	
}
