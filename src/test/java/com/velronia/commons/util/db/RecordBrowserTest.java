/*
 * Creates a three-row table in an in-memory Derby database and tests RecordBrowser's cursor moves
 * over records that a subclass fills in. It then reads a single row directly with SelectQuery.
 */
package com.velronia.commons.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The console's class to browse with is typed in at a hidden prompt; the browsing and the query beneath it
 * run here against an in-memory Derby database.
 */
public class RecordBrowserTest {

	@Test
	public void browsesTheRowsOfAQuery() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:derby:memory:browser;create=true");
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))");
			st.execute("INSERT INTO ITEMS VALUES (1, 'one'), (2, 'two'), (3, 'three')");
		}

		// Each fetched row adds one new StubSqlExecutor, so positions can be compared by identity;
		// the row's column values are not kept.
		final Vector<SqlExecutor> rows = new Vector<SqlExecutor>();
		RecordBrowser browser = new RecordBrowser(con) {
			@Override
			public int runCommand(String sql) throws Exception {
				// Binds 1 to the query's one placeholder, so ID >= 1 selects all three rows.
				SelectQuery q = new SelectQuery(connection);
				q.executeWithParams(sql, Collections.<Object>singletonList(Integer.valueOf(1)));
				while (q.nextRow() != null)
					rows.add(new StubSqlExecutor(connection));
				q.close();
				// records and connection are fields of RecordBrowser, and the navigation below
				// works over whatever runCommand left in records.
				records = rows;
				return rows.size();
			}

			@Override
			public int queryTotal() throws Exception {
				return getRecordCount();
			}
		};

		assertEquals(3, browser.runCommand("SELECT ID, NAME FROM ITEMS WHERE ID >= ? ORDER BY ID"));
		// The browser starts at the first record, so previous has nowhere to go; next moves to the
		// second record.
		assertFalse(browser.previous());
		assertTrue(browser.next());
		assertSame(rows.get(1), browser.current());
		browser.moveToLast();
		assertFalse(browser.next());
		// moveTo counts from 1: with three records, 4 is out of range, and 1 is the first record,
		// which is index 0 of rows.
		assertFalse(browser.moveTo(4));
		assertTrue(browser.moveTo(1));
		assertSame(rows.get(0), browser.current());

		SelectQuery q = new SelectQuery(con);
		q.execute("SELECT NAME FROM ITEMS WHERE ID = 2");
		// nextRow returns one row's columns as strings, and null once the rows run out.
		List<String> row = q.nextRow();
		assertEquals(Arrays.asList("two"), row);
		assertNull(q.nextRow());
		q.close();
		con.close();
	}
}
