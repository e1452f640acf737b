package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A ConnectionTrace represents a single JDBC connection being acquired and
 * released.
 */
class ConnectionTrace {

	/**
	 * Connection is checked out, or in-use.
	 */
	final static int STATE_CHECKED_OUT = 1;

	/**
	 * Connection has been returned to the pool.
	 */
	final static int STATE_RETURNED = 2;

	/**
	 * Either STATE_CHECKED_OUT or STATE_RETURNED.
	 */
	int state;

	/**
	 * The time the connection trace was created. This value is only set
	 * when state == STATE_CHECKED_OUT, not on returns.
	 */
	long checkoutTime;

	/**
	 * A Throwable stack trace, used to tell where the problem connection was
	 * checked out from.
	 */
	String stackTrace;

	/**
	 * The ConnectionPool that created the connection.
	 */
	final ConnectionPool pool;

	/**
	 * An optional label given when the connection was checked out.
	 */
	String label;

	/**
	 * Constructs a ConnectionTrace for the specified pool and in the specified
	 * state.
	 */
	ConnectionTrace(ConnectionPool pool, int state) {
		this(pool, state, null);
	}

	/**
	 * Constructs a ConnectionTrace for the specified pool and in the specified
	 * state with the specified label/tag.
	 */
	ConnectionTrace(ConnectionPool pool, int state, String label) {
		this.pool = pool;
		this.state = state;
		this.label = label;
		if (state == STATE_CHECKED_OUT) {
			this.checkoutTime = System.currentTimeMillis();
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			stackTrace = sw.toString();
		}
	}

}
