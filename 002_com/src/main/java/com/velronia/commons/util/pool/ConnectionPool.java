package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * Singleton database connection pool.
 */
public class ConnectionPool {

	protected String jdbcUrl;
	protected String user;
	protected String password;
	protected int growStep;
	protected int initialSize;
	protected String lock = "";

	protected Hashtable<Connection, Boolean> statusByConnection;
	protected Hashtable<Connection, ConnectionTrace> traceByConnection;
	protected static boolean loadDriver = true;
	protected int activeCount = 0;
	protected int borrowedCount = 0;
	protected static long idleTimeoutMs = 30 * 60 * 1000;

	/**
	 * Holds a reference to the current Singleton <code>ConnectionPool</code>.
	 */
	public static ConnectionPool instance = null;

	/**
	 * Indicates whether pool is ready for use.
	 */
	private static boolean initialized = false;

	/**
	 * Holds the sql string used to test the connections contained within
	 * this pool that are NOT in use. Empty by default.
	 */
	protected String testQuery = "";

	/**
	 * Determines if the pool has been initialized such that it is prepared for
	 * use.
	 */
	public static boolean isInitialized() {
		return initialized;
	}


	protected ConnectionPool(String jdbcUrl, String user, String password, String driverClass, int initalSize, int growStep) throws SQLException, ClassNotFoundException {
		if (loadDriver) {
			Class.forName(driverClass);
		}
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
		this.growStep = growStep;
		this.initialSize = initalSize;
		statusByConnection = new Hashtable<>(51);
		traceByConnection = new Hashtable<Connection, ConnectionTrace>(51);

		fillPool();
		startReaper();
		initialized = true;
	}

	public Connection getConnection() throws SQLException {
		return getConnectionChecked((String) null);
	}

	protected void startReaper() {
		IdleReaperTask task = new IdleReaperTask(this);
		Thread reaper = new Thread(task);
		reaper.start();
	}

	private void fillPool() throws SQLException {
		for (int i=0; i<initialSize; i++) {
			Connection conn = DriverManager.getConnection(this.jdbcUrl, this.user, this.password);
			applyIsolationLevel(conn);
			statusByConnection.put(conn, Boolean.FALSE);
		}
	}

	public static ConnectionPool createPool(String jdbcUrl, String user, String password, String driverClass, int initialSize, int growStep) throws SQLException, ClassNotFoundException {
		return createPool(jdbcUrl, user, password, driverClass, initialSize, growStep, null);
	}

	public void discard(Connection connValue) {
		Enumeration<Connection> conns = statusByConnection.keys();
		while (conns.hasMoreElements()) {
			Connection conn = conns.nextElement();
			if (conn == connValue) {
				traceByConnection.put(conn, new ConnectionTrace(this, ConnectionTrace.STATE_RETURNED));
				statusByConnection.put(conn, Boolean.FALSE);
				break;
			}
		}
		synchronized (statusByConnection) {
			activeCount--;
		}
	}

	public void closeAll() {
		Enumeration<Connection> keys = statusByConnection.keys();

		try {
			while (keys.hasMoreElements()) {
				Connection conn = keys.nextElement();
				applyIsolationLevel(conn);
			}
		} catch (SQLException sqle) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
			.append(sqle.getMessage()).toString());
		}

	}

	public int countIdle() {
		Iterator iter = statusByConnection.values().iterator();
		int count = 0;
		while (iter.hasNext()) {
			if (((Boolean) iter.next()).booleanValue())
				count++;
		}
		return count;
	}

	// determine the size of the pool
	public int totalCount() {
		return statusByConnection.size();
	}

	public int getBorrowedCount() {
		return borrowedCount;
	}

	public Connection borrow() throws SQLException {
		borrowedCount++;
		return DriverManager.getConnection(this.jdbcUrl, this.user, this.password);
	}

	public void release(Connection conn) {
		borrowedCount--;
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	public static ConnectionPool createPool(String jdbcUrl, String user, String password, String driverClass, int initialSize, int growStep, String testQuery) throws SQLException, ClassNotFoundException {
		if (instance == null) {
			instance = new ConnectionPool(jdbcUrl, user, password, driverClass, initialSize, growStep);
			if (testQuery != null)
				instance.setTestQuery(testQuery);
		}
		return instance;
	}

	/**
	 * Closes and removes all connections that are not in use. If the pool is
	 * empty afterwards, it is filled again with the initial number of
	 * connections.
	 */
	public void shrinkPool() {

		synchronized (statusByConnection) {
			Enumeration<Connection> e = statusByConnection.keys();

			while (e.hasMoreElements()) {
				Connection conn = e.nextElement();

				Boolean returnedVal = statusByConnection.get(conn);
				if (returnedVal == Boolean.FALSE) {
					try {
						if (statusByConnection.remove(conn) == null) {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
						}
						traceByConnection.remove(conn);
						conn.close();

					} catch (SQLException sqle) {
						LoggingFW.log(40000, this, sqle.getMessage());
					}
				}
			}
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(statusByConnection.size()).toString());

			// Pool empty: refill the pool with the same number of
			// connections it originally had.
			if (statusByConnection.size() == 0) {
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					fillPool();
				} catch (SQLException sqle) {
					LoggingFW.log(40000, this, sqle.getMessage());
				}
			}

		}

	}

	/**
	 * Applies the transaction isolation level selected by a system property.
	 *
	 * @param conn
	 * @throws SQLException
	 */
	private void applyIsolationLevel(Connection conn) throws SQLException {
		String isolationLevel = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		if (isolationLevel.equals(""))
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		else if (isolationLevel.equals(""))
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		else if (isolationLevel.equals(StringDecoder.decode("")))
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		else if (isolationLevel.equals(StringDecoder.decode("")))
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

	}

	public static void setIdleTimeoutMinutes(int idleTimeoutMinutes) {
		ConnectionPool.idleTimeoutMs = idleTimeoutMinutes * 60000L;
	}

	/**
	 * Checks a free connection with the test query before handing it out.
	 * A connection that fails the test is replaced by a new one.
	 *
	 * If there are no free connections, 'growStep' new connections are
	 * added to the pool and the request is retried.
	 */
	public Connection getConnectionChecked(String label) throws SQLException {
		Connection freeConn = null;

		Enumeration<Connection> conns = statusByConnection.keys();
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(statusByConnection.size()).toString());
		synchronized (lock) {
			while (conns.hasMoreElements()) {
				Connection conn = conns.nextElement();
				Boolean returnedVal = statusByConnection.get(conn);
				if (returnedVal == Boolean.FALSE) {

					// Get statement and test connection
					Statement pingStmt = null;
					try {
						pingStmt = conn.createStatement();
						LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode(""))
								.append(testQuery).toString());
						pingStmt.executeQuery(testQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						pingStmt.close();
						freeConn = conn;
					} catch (Exception e) {
						if (pingStmt != null) {
							pingStmt.close();
						}

						traceByConnection.remove(conn);
						statusByConnection.remove(conn);
						freeConn = DriverManager.getConnection(jdbcUrl, user, password);
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
					}

					statusByConnection.put(freeConn, Boolean.TRUE);
					traceByConnection.put(freeConn, new ConnectionTrace(this, ConnectionTrace.STATE_CHECKED_OUT, label));
					activeCount++;
					return freeConn;
				}
			}
		}
		// If we get here then we don't have any free connections
		// so we should expand our pool and retry

		int length = growStep;
		for (int i=0; i<length; i++) {
			freeConn = DriverManager.getConnection(jdbcUrl, this.user, this.password);
			applyIsolationLevel(freeConn);
			statusByConnection.put(freeConn, Boolean.FALSE);
		}

		return getConnection(); // Retry get now that we've extended the pool
	}

	public void testIdleConnections() {

		Enumeration<Connection> e = statusByConnection.keys();

		int size = statusByConnection.size();
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(size).toString());

		if (size == 0) return;  // If there are no connections don't go further.

		synchronized (lock) {
			while (e.hasMoreElements()) {
				Connection conn = e.nextElement();

				try {
					if (conn.isClosed()) {
						traceByConnection.remove(conn);
						statusByConnection.remove(conn);
						continue; // A closed connection can't be tested
					}
				} catch (SQLException sqle) {
					LoggingFW.log(40000, this, sqle.getMessage());
				}

				Boolean returnedVal = statusByConnection.get(conn);
				if (returnedVal == Boolean.FALSE) {
					Statement pingStmt = null;
					try {
						pingStmt = conn.createStatement();
						LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(testQuery).toString());
						pingStmt.executeQuery(testQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						pingStmt.close();
					} catch (SQLException sqle) {
						if (pingStmt != null) {
							try {
								pingStmt.close();
							} catch (SQLException sqle2) {
								// Empty for a reason
							}
						}
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(sqle.getMessage()).toString());
					}
				}
			}
		}

	}

	public void pingIdleConnections() throws SQLException {
		Enumeration<Connection> e = statusByConnection.keys();
		synchronized (statusByConnection) {
			while (e.hasMoreElements()) {
				Connection conn = e.nextElement();
				Boolean returnedVal = statusByConnection.get(conn);
				if (returnedVal == Boolean.FALSE) {
					Statement pingStmt = null;
					try {
						pingStmt = conn.createStatement();
						pingStmt.executeQuery(testQuery);
						pingStmt.close();

					} catch (SQLException sqle) {
						if (pingStmt != null) {
							pingStmt.close();
						}
						DriverManager.getConnection(jdbcUrl, user, password);
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(sqle.getMessage()).toString());
					}
				}
			}
		}
	}

	public static ConnectionPool getInstance() {
		return instance;
	}

}
