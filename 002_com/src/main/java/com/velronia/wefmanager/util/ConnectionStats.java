/*
 * An eager singleton whose methods all synchronize on the instance, so increments from many
 * handler threads are not lost.
 */
package com.velronia.wefmanager.util;

/**
 * Counts the requests the handlers serve while the statistics are switched on (ShowEnv switches them, About shows the count).
 */
public class ConnectionStats {

	private static final ConnectionStats instance = new ConnectionStats();

	private volatile boolean enabled;
	private int count;

	public static ConnectionStats getInstance() {
		return instance;
	}

	/** Switching the statistics on starts a new count. */
	public synchronized void setEnabled(boolean enabled) {
		// Only a switch from off to on resets the count. Calling it with true while already on
		// keeps the count, and switching off leaves the last count readable.
		if (enabled && !this.enabled) {
			count = 0;
		}
		this.enabled = enabled;
	}

	/** Called for each request a handler serves. */
	public synchronized void connectionOpened() {
		if (enabled) {
			count++;
		}
	}

	public synchronized int getCount() {
		return count;
	}
}
