/*
 * Starts a background loop that sleeps for intervalMillis, asks the ConnectionPool singleton to
 * revalidate its connections, and logs either success or the SQLException, repeating forever.
 */
package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

/**
 * Periodically revalidates the connections of the connection pool
 */
public class RefreshScheduler {

	private static RefreshScheduler instance = null;

	private RefreshScheduler() {

	}

	/**
	 * 1,800,000 ms; it is read before each sleep, so a change takes effect from the next cycle.
	 */
	public static int intervalMillis = 30 * 60 * 1000; // every 30 minutes

	public void start4() {
		LoggingFW.log(20000, this, new StringBuilder(unnamed.D.k("")).append(intervalMillis / 1000).append(unnamed.D.k("")).toString());

		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (;;) {
					try {
						// Sleeping first means the first revalidation happens one full interval
						// after start4; an interrupt only skips the current cycle.
						Thread.sleep(intervalMillis);

						try {
							ConnectionPool.getInstance().revalidateConnections();

							LoggingFW.log(20000, this, unnamed.D.k(""));
						} catch (SQLException e) {
							LoggingFW.log(40000, this, unnamed.D.k(""));
						}

					} catch (InterruptedException e) {
					}
				}
			}
		};
		// Each call starts another independent loop.
		new Thread(r).start();
	}

	public static RefreshScheduler getInstance() {
		if (instance == null) {
			instance = new RefreshScheduler();
		}
		return instance;
	}

}
