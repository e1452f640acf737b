/*
 * Keeps an in-memory list of ExADMINPREF rows loaded from the database, with a cursor over it.
 * loadRows or loadAll must run first. Until then rows is null, navigation returns false,
 * getRowCount returns -1 and getCurrentRow returns null. addRow inserts through ExADMINPREF and
 * appends to the list only when the insert reports success, so it also needs rows to be loaded.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.db.ExADMINPREF;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class QueryResult {
    protected Vector rows;
    protected int cursor;
    protected Connection connection;
    protected final boolean active = true;

    public boolean moveToLast() {
        if (rows == null) {
            return false;
        }
        // On an empty list cursor becomes -1 while the method still returns true.
        cursor = rows.size() - 1;
        return true;
    }

    public int getRowCount() {
        if (rows == null) {
            return -1;
        }
        return rows.size();
    }

    public boolean moveNext() {
        if (rows == null) {
            return false;
        }
        boolean moved = false;
        // Stops at the last row. With 3 rows and cursor 2, the test 2 < 2 fails and false is
        // returned without moving.
        if (cursor < rows.size() - 1) {
            cursor++;
            moved = true;
        }
        return moved;
    }

    public boolean movePrevious() {
        if (rows == null) {
            return false;
        }
        boolean moved = false;
        // Stops at the first row. With cursor 0 nothing changes and false is returned.
        if (cursor > 0) {
            cursor--;
            moved = true;
        }
        return moved;
    }

    public boolean addRow(Integer id, String name, String value) throws SQLException {
        ExADMINPREF row = new ExADMINPREF(connection);
        boolean added = row.insert(id, name, value);
        if (added) {
            rows.addElement(row);
            return true;
        }
        return false;
    }

    public QueryResult(Connection connection) {
        this.connection = connection;
    }

    public boolean moveToFirst() {
        if (rows == null) {
            return false;
        }
        cursor = 0;
        return true;
    }

    public ExADMINPREF getCurrentRow() {
        if (rows == null) {
            return null;
        }
        // On an empty list cursor is 0 or -1, so elementAt throws ArrayIndexOutOfBoundsException.
        return (ExADMINPREF)rows.elementAt(cursor);
    }

    public int loadRows(String orderBy) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        String query;
        query = StringDecoder.decode("");
        // orderBy must not be null, since trim is called on it. A blank value leaves the base
        // query unchanged.
        if (orderBy.trim().length() > 0) {
            query = query + StringDecoder.decode("") + orderBy;
        }
        try {
            statement = connection.createStatement();
            rs = statement.executeQuery(query);

            // Each load replaces the list, dropping rows from an earlier load or addRow. Capacity
            // starts at 100 and grows by 100.
            rows = new Vector(100, 100);
            while (rs.next()) {
                ExADMINPREF r = new ExADMINPREF(connection);
                r.fillFromResultSet(rs);
                rows.addElement(r);
            }
        } finally {
            // Both closes share one try, so if closing the statement throws, rs.close is skipped.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ignore) {
            }
        }
        // Reached only when the query succeeded, so every successful load puts the cursor back on
        // the first row.
        cursor = 0;
        return rows.size();
    }

    public int loadAll() throws SQLException {
        return loadRows("");
    }
}
