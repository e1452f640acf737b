/*
 * Runs a background loop that sleeps for keepAliveIntervalMs and then asks the ConnectionPool
 * singleton to ping its idle connections, logging either success or the SQLException. getInstance
 * creates the single keeper on first use. Each call to start launches another such thread.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class ConnectionKeeper {
	/**
	 * 60*1000*30 = 1,800,000 ms. The loop reads this field before every sleep, so a new value
	 * applies from the next cycle.
	 */
	public static int keepAliveIntervalMs = 60*1000*30;   // 30 mins

	private static ConnectionKeeper instance = null;

	public static ConnectionKeeper getInstance() {
		if (instance == null) instance = new ConnectionKeeper();
		return instance;
	}

	private ConnectionKeeper() {
	}

	public void start() {
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(keepAliveIntervalMs / 1000).append(StringDecoder.decode("")).toString() );

		Runnable o = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(keepAliveIntervalMs);
						try {
							// ConnectionPool.getInstance() is null until createPool has run, so
							// the pool must exist before the first interval ends.
							ConnectionPool.getInstance().pingIdleConnections();
							LoggingFW.log(20000, this, StringDecoder.decode(""));
						} catch (SQLException sqle) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
						}

					} catch (InterruptedException ie) {
					}
				}
			}
		};
		Thread t = new Thread(o);
		t.start();
	}

}
