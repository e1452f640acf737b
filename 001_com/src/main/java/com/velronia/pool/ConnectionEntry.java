/*
 * Records one pooled connection's status; an in-use entry also stamps the current time and keeps
 * the creating call's stack trace as text, which the pool's reaper thread checks against twice the
 * idle timeout and logs.
 */
package com.velronia.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

class ConnectionEntry {

	static final int STATUS_CLOSED = 2;
	static final int STATUS_IN_USE = 1;

	final ConnectionPool owner;
	String label, stackTrace;
	int status;
	long lastUsedMillis;
	
	ConnectionEntry(ConnectionPool owner, int status) {
		this(owner, status, null);
	}

	ConnectionEntry(ConnectionPool owner, int status, String label) {
		this.owner = owner;
		this.status = status;
		this.label = label;
		if (this.status == STATUS_IN_USE) {
			this.lastUsedMillis = System.currentTimeMillis();
			// The throwable is never thrown; it only captures the call path that created this
			// entry.
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			this.stackTrace = sw.toString();
		}
	}
}
