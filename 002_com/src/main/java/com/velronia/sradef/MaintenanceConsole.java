/*
 * Interactive maintenance console: main loads the same system properties as the server, starts the
 * database manager, then reads commands until the exit command. Commands run a test query one, 10,
 * 100 or 1000 times, print idle and total pool connection counts, request garbage collection, run
 * an action, or shrink the connection pool; any other input prints a message. Each ping borrows a
 * connection from the shared pool and gives it back.
 */
package com.velronia.sradef;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.DerbyServerManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class MaintenanceConsole {

	/**
	 * Starts the database as the server does and runs the console's commands until the exit command.
	 */
	public static void main(String[] args) {
		BootLoader.loadSystemProperties();
		DerbyServerManager.getInstance();
		new MaintenanceConsole().runCommandLoop();
	}

	private void runCommandLoop() {
		while (true) {
			// A false result means the exit command was entered; after every other command a line
			// is printed.
			if ( handleCommand() == false)
				return;
			System.out.println(StringDecoder.decode(""));
		}
	}

	private boolean handleCommand() {
		String cmd = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""));
		if (cmd.equals(StringDecoder.decode(""))) {
			return false;
		}

		// Empty input runs a single ping.
		if (cmd.equals("")) {
			pingDatabase();
		}
		else if (cmd.equals(StringDecoder.decode(""))) {
			for (int i = 0; i < 10; i++)
				pingDatabase();
		}
		else if (cmd.equals(StringDecoder.decode(""))) {
			for (int i = 0; i < 100; i++)
				pingDatabase();
		}
		else if (cmd.equals(StringDecoder.decode(""))) {
			for (int i = 0; i < 1000; i++)
				pingDatabase();
		}
		else if ( cmd.equals(StringDecoder.decode(""))) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(ConnectionPool.getInstance().countIdle()).append(StringDecoder.decode("")).append(ConnectionPool.getInstance().totalCount()).toString());
		}
		else if (cmd.equals(StringDecoder.decode(""))) {
			System.gc();
		}
		else if ( cmd.equals(StringDecoder.decode(""))) {
			FileUtil2.runAction(StringDecoder.decode(""));
		}
		else if ( cmd.equals(StringDecoder.decode(""))) {
			ConnectionPool.getInstance().shrinkPool();
		}
		else {
			System.out.println(StringDecoder.decode(""));
		}
		return true;
	}

	/**
	 * If borrowing fails, the error is logged and nothing is released; otherwise the connection is
	 * released in finally even when the query fails, and only the first row is read.
	 */
	private void pingDatabase() {
		Connection cn = null;
		try {
			cn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return;
		}

		try {
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(StringDecoder.decode(""));
			rs.next();
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		finally {
			ConnectionPool.getInstance().release(cn);
		}
	}
}
