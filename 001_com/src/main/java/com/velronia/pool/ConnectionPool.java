package com.velronia.pool;

import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Provides a reasonable implementation of a JDBC Connection Pool.
 */
public class ConnectionPool {

		// Singleton instance
		public static ConnectionPool instance = null;

		// Connect details
		protected String url, user, password;
		protected int maxSize, initialSize, activeCount;

		private static boolean initialized = false;

		// Validation query
		protected String validationQuery = "";

		// Lock object
		protected String lock = "";

		// Number of connections that are in use
		protected int inUseCount = 0;

		// Map of all available connections and each of their status
		protected Hashtable<Connection,Boolean> connectionStatus;

		// List of all available connection
		protected Hashtable<Connection, ConnectionEntry> connectionEntries;

		protected static boolean loadDriverClass = true;

		// Connections that stay in use for longer than twice this time are
		// logged and released by the reaper thread
		protected static long idleTimeoutMillis = 1000 * 60 * 30;

		/** Returns existing instance of connection pool */
		public static ConnectionPool getInstance() {
			return instance;
		}

		/** Close idle connections and create new ones if pool is empty */
		public void closeIdleConnections() {

			Connection connection = null;
			Boolean value = null;

			synchronized (connectionStatus) {
				for (Enumeration<Connection> e = connectionStatus.keys(); e.hasMoreElements();) {
					connection = e.nextElement();
					value = (Boolean) connectionStatus.get(connection);
					if (value == Boolean.FALSE) {
						try {
							Object o = connectionStatus.remove(connection);
							if (o == null) {
								Logger2.log(30000, this, StringDecoder.decode(""));
							}
							connectionEntries.remove(connection);
							connection.close();
						}
						catch (SQLException sqle) {
							Logger2.log(40000, this, sqle.getMessage());
						}
					}
				}
				
				Logger2.log(20000, this, StringDecoder.decode("") + connectionStatus.size());
				
				// Create a new set of connections
				if (connectionStatus.size() == 0) {
					try {
						Logger2.log(20000, this, StringDecoder.decode(""));
						createInitialConnections();
					} 
					catch (SQLException sqle) {
						Logger2.log(40000, this, sqle.getMessage());
					}
				}
			}
		}

		/** Return true if static instance of pool exists */
		public static boolean isInitialized() {
			return initialized;
		}

		/**
		 * Creates a static of the ConnectionPool instance
		 * 
		 * @param url JDBC url string to connect to the database
		 * @param user Username
		 * @param password Password
		 * @param DriverClass JDBC driver class
		 * @param initialSize Initial size of the pool
		 * @param maxSize Maximum size that pool is allowed to grow 
		 * @param validationQuery Query used to validate connections, ignored when null
		 */
		public static ConnectionPool create(
			String url,
			String user,
			String password,
			String DriverClass,
			int initialSize,
			int maxSize,
			String validationQuery)
			throws SQLException, ClassNotFoundException {
			if (instance == null) {
				instance =
					new ConnectionPool(url, user, password, DriverClass, initialSize, maxSize);
				if (validationQuery != null) {
					instance.validationQuery = validationQuery;
				}
			}
			return instance;
		}

		/** Returns the number of connections opened through openConnection that are not yet closed */
		public int getActiveCount() {
			return activeCount;
		}

		/**
		 * Creates a static of the ConnectionPool instance
		 * 
		 * @param url JDBC url string to connect to the database
		 * @param user Username
		 * @param password Password
		 * @param DriverClass JDBC driver class
		 * @param initialSize Initial size of the pool
		 * @param maxSize Maximum size that pool is allowed to grow 
		 */
		public static ConnectionPool create(
			String url,
			String user,
			String password,
			String DriverClass,
			int initialSize,
			int maxSize)
			throws SQLException, ClassNotFoundException {

			return ConnectionPool.create(url, user, password, DriverClass, initialSize, maxSize, null);
			
		}

		/** Validate all available connections */
		public void validateIdleConnections() {

			Connection connection = null;
			Boolean status      = null;

			Enumeration<Connection> e = connectionStatus.keys();
			int size = connectionStatus.size();
			Logger2.log(10000, this, StringDecoder.decode("") + size);

			if (size == 0) return;
			
			synchronized (lock) {
				for (; e.hasMoreElements();) {
					connection = (Connection) e.nextElement();
					try {
						if (connection.isClosed()) {
							connectionEntries.remove(connection);
							connectionStatus.remove(connection);
							continue;
						}
					}
					catch (SQLException sqle) {
						Logger2.log(40000, this, sqle.getMessage());
					}
					
					status = (Boolean) connectionStatus.get(connection);				
					if (status == Boolean.FALSE) {
						Statement st = null;
						try {
							st = connection.createStatement();
							Logger2.log(10000, this, StringDecoder.decode("") + validationQuery);
							st.executeQuery(validationQuery);
							Logger2.log(10000, this, StringDecoder.decode(""));
							st.close();
						} 
						catch (SQLException sqle) {
							if (st != null) {
								try {
									st.close();
								} 
								catch (SQLException sqle2) {
								}
							}
							Logger2.log(30000, this, StringDecoder.decode("") + sqle.getMessage());
						}
					}
				}
			}
		}

		/** Returns an existing connection back into the pool */
		public void releaseConnection(Connection connection) {

			Object key;
			Enumeration<Connection> e = connectionStatus.keys();
			for (; e.hasMoreElements();) {
				key = e.nextElement();
				if (key == connection) {
					connectionEntries.put(
						(Connection) key,
						new ConnectionEntry(this, ConnectionEntry.STATUS_CLOSED));
					connectionStatus.put((Connection) key, Boolean.FALSE);
					break;
				}
			}

			synchronized (connectionStatus) {
				--this.inUseCount;
			}
		}

		/** Set Query for validating a connection */
		public void setValidationQuery(String query) {
			this.validationQuery = query;
		}

		/**
		 * Loads the driver class if required, opens the initial connections and starts
		 * the reaper thread.
		 */
		protected ConnectionPool(
			String url,
			String user,
			String password,
			String DriverClass,
			int initialSize,
			int maxSize)
			throws SQLException, ClassNotFoundException {
			
			if (loadDriverClass) {
				Class.forName(DriverClass);
			}
			
			this.url = url;
			this.user = user;
			this.password = password;
			this.maxSize = maxSize;
			this.initialSize = initialSize;

			connectionStatus = new Hashtable<Connection,Boolean>(51);
			connectionEntries = new Hashtable<Connection, ConnectionEntry>(51);

			createInitialConnections();
			startReaper();

			initialized = true;
		}

		/** Validates all idle connections, opening a new connection when validation fails */
		public void revalidateConnections() throws SQLException {

			Connection connection = null;
			Boolean value = null;
			
			Enumeration<Connection> e = connectionStatus.keys();
			synchronized (connectionStatus) {
				for (; e.hasMoreElements();) {
					connection = e.nextElement();
					value = (Boolean) connectionStatus.get(connection);

					if (value == Boolean.FALSE) {
						Statement st = null;
						try {
							st = connection.createStatement();
							st.executeQuery(validationQuery);
							st.close();
						} 
						catch (SQLException sqle) {
							if (st != null) {
								st.close();
							}
							connection = DriverManager.getConnection(url, user, password);
							Logger2.log(30000, this, StringDecoder.decode("") + sqle.getMessage());
						}
					}
				}
			}
		}

		/** Applies the transaction isolation level to all pooled connections */
		public void applyIsolationToAll() {

			Enumeration<Connection> e = connectionStatus.keys();
			
			try {
				for (; e.hasMoreElements();) {
					applyTransactionIsolation(e.nextElement());
				}
			} 
			catch (SQLException  e2) {
				Logger2.log(40000, this, StringDecoder.decode("") + e2.getMessage());
			}
		}

		/**
		 * Starts a background thread that logs and releases connections that have been in use
		 * for a long period and would potentially be considered a resource leak.
		 */
		protected void startReaper() {

			final Runnable reaper = new Runnable() {
					@Override
					public void run() {

						long sleep = 2 * 60 * 1000;
						Connection connection = null;
						ConnectionEntry ce = null;
						while (true) {
							try {
								Thread.sleep(sleep);
							} catch (InterruptedException ie) {
								// scan the connections anyway
							}
							
							for (Enumeration<Connection> e = connectionEntries.keys(); e.hasMoreElements();) {
								connection = e.nextElement();
								if ((ce = (ConnectionEntry) connectionEntries.get(connection))
									.status
									== ConnectionEntry.STATUS_CLOSED) {
									continue;
								}

								if (ce.lastUsedMillis < (System.currentTimeMillis() - (idleTimeoutMillis * 2))) {
									Logger2.log(40000, StringDecoder.decode(""),
										StringDecoder.decode("")
										+ (ce.label == null ? StringDecoder.decode("") : ce.label)
										+ StringDecoder.decode("") + ce.stackTrace);
								}

								if (ce.lastUsedMillis < (System.currentTimeMillis() - (idleTimeoutMillis * 2))) {
									Logger2.log(
										30000,
										StringDecoder.decode(""),
										StringDecoder.decode(""));
									releaseConnection(connection);
								}
							}
						}
					}
				};
				
				
			(new Thread(reaper)).start();
		}

		/** Sets the idle timeout in minutes */
		public static void setIdleTimeoutMinutes(int minutes) {
			idleTimeoutMillis = minutes * (1000 * 60L);
		}

		/** Create and return a connection */
		public Connection getConnection() throws SQLException {
			return this.acquireConnection(null);
		}

		/** Returns the size of the pool */
		public int getPooledCount() {
			return connectionStatus.size();
		}

		/** Returns an existing connections from the pool */
		public Connection acquireConnection(String label) throws SQLException {

			Boolean status = null;
			Connection connection = null;
			int i, size;
			Statement st = null;
			Enumeration<Connection> e = null;
			
			// Go through the list of all connections to obtain one that is open
			e = this.connectionStatus.keys();
			size = this.connectionStatus.size();
			Logger2.log(10000, this, StringDecoder.decode("") + size);
			
			synchronized (lock) {
				while (e.hasMoreElements()) {
					connection = (Connection) e.nextElement();
					status = (Boolean) this.connectionStatus.get(connection);
					if (status == Boolean.FALSE) {
						try {
							st = connection.createStatement();
							Logger2.log(10000, this, StringDecoder.decode("") + validationQuery);
							st.executeQuery(validationQuery);
							Logger2.log(10000, this, StringDecoder.decode(""));
							st.close();
						} 
						catch (Exception pe) {
							if (st != null) {
								st.close();
							}
							connectionEntries.remove(connection);
							this.connectionStatus.remove(connection);
							connection = DriverManager.getConnection(url, user, password);
							Logger2.log(30000, this, StringDecoder.decode("") + pe.getMessage());
						}
						this.connectionStatus.put(connection, Boolean.TRUE);
						connectionEntries.put(
							connection,
							new ConnectionEntry(this, ConnectionEntry.STATUS_IN_USE, label));
							++this.inUseCount;
						return connection;
					}
				}
			}

			// Expand size of the pool if nothing is available
			for (i = 0; i < this.maxSize; i++) {
				connection = DriverManager.getConnection(url, user, password);
				applyTransactionIsolation(connection);
				this.connectionStatus.put(connection, Boolean.FALSE);
			}

			// One more try
			return this.getConnection();
		}

		/** Closes a connection that was opened through openConnection */ 
		public void closeConnection(Connection conn) {

			--activeCount;

			try {
				conn.close();
			} catch (SQLException sqle) {
			}
		}

		/** Opens a new connection outside the pool */
		public Connection openConnection() throws SQLException {
			activeCount++;
			return DriverManager.getConnection(this.url, this.user, this.password);
		}

		/** Applies a specific isolation level on the connection */ 
		private void applyTransactionIsolation(Connection c) throws SQLException {
			String isolation =
				System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (isolation.equals("")) {
				c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			} 
			else if (isolation.equals("")) {
				c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			} 
			else if (isolation.equals(StringDecoder.decode(""))) {
				c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			} 
			else if (isolation.equals(StringDecoder.decode(""))) {
				c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			}
		}

		/** Creates an initial set of connections */
		private void createInitialConnections() throws SQLException {
			Connection connection;
			for (int k = 0; k < this.initialSize; k++) {
				connection = DriverManager.getConnection(this.url, this.user, this.password);
				applyTransactionIsolation(connection);
				this.connectionStatus.put(connection, Boolean.FALSE);
			}
		}

		/** Counts the total number of connections that are in use */
		public int countInUse() {
			Iterator<Boolean> i = connectionStatus.values().iterator();
			Object obj = null;
			int l = 0;
			while (i.hasNext()) {
				obj = i.next();
				if (((Boolean) obj).booleanValue()) {
					++l;
				}
			}
			return l;
		}
}
