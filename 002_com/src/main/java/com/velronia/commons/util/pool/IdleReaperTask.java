/*
 * Every two minutes, scans the pool's trace table for connections that have stayed checked out
 * longer than twice ConnectionPool.idleTimeoutMs. For each one, it logs the label and the checkout
 * stack trace, then passes the connection to pool.discard. That call marks the connection returned
 * and lowers the active count.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

import unnamed.StringDecoder;

class IdleReaperTask implements Runnable {

	final ConnectionPool pool;

	IdleReaperTask(ConnectionPool pool) {
		this.pool = pool;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(2 * 60000L);
			} catch (InterruptedException e) {
				// Caught exception
			}

			Enumeration<Connection> e = pool.traceByConnection.keys();
			while (e.hasMoreElements()) {
				Connection conn = e.nextElement();
				ConnectionTrace ct = pool.traceByConnection.get(conn);

				if (ct.state == ConnectionTrace.STATE_RETURNED) {
					continue;
				} else if (ct.checkoutTime < System.currentTimeMillis() - 2L * ConnectionPool.idleTimeoutMs) {
					String label = ((ct.label == null)
								? StringDecoder.decode("")
								: ct.label);
					LoggingFW.log (40000
								,StringDecoder.decode("")
								,new StringBuilder().append(StringDecoder.decode(""))
									.append(label).append(StringDecoder.decode("")).append(ct.stackTrace).toString());
				}
				if (ct.checkoutTime < System.currentTimeMillis() - 2L * ConnectionPool.idleTimeoutMs) {
					LoggingFW.log (30000
							,StringDecoder.decode("")
							,StringDecoder.decode("")
					);
					// discard stores a returned trace for a connection still in the pool, so the
					// next pass skips that connection at the continue above.
					pool.discard(conn);
				}
			}

		}
	}

}
