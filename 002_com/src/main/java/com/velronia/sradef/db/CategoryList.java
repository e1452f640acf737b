package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/*
 * A collection of ExCATEGORY objects returned as a result of a query, stored in the
 * <i>items</i> vector, with a cursor (<i>position</i>) to move through them.
 */

public class CategoryList {

    protected Vector items;

    protected Connection connection;

    protected final boolean active = true;

    protected int position;

    /*
     * Sets the objects pointer to the first row in the collection
     */
    public boolean reset() {
        if (items == null) {
            return false;
        }
        position = 0;
        return true;
    }

    public boolean addCategory(Integer PARENTID, String PARENTTREE, String DESCRIPTION, String SITENAME) throws SQLException {
        ExCATEGORY vcbo = new ExCATEGORY(connection);
        if (vcbo.insert(PARENTID, PARENTTREE, DESCRIPTION, SITENAME)) {
            items.addElement(vcbo);
            return true;
        }
        return false;
    }

    /*
     * Moves to the previous row in this list
     */
    public boolean moveToPrevious() {
        if (items == null) {
            return false;
        }
        if (position > 0) {
            position--;
            return true;
        } else {
            return false;
        }
    }

    /*
     * Moves to the next row in this list
     */
    public boolean moveToNext() {
        if (items == null) {
            return false;
        }
        if (position < (items.size() - 1)) {
            position++;
            return true;
        } else {
            return false;
        }
    }

    /*
     * Returns the element in <i>items</i> indexed by the <i>position</i>
     */
    public ExCATEGORY getCurrent() {
        if (items == null) {
            return null;
        } else {
            return (ExCATEGORY) items.elementAt(position);
        }
    }

    /*
     * Returns the number of elements in this collection
     */
    public int getCount() {
        if (items == null) {
            return -1;
        }
        return items.size();
    }

    /*
     * Run this Select query and returns the number of rows returned
     */
    public int query(String condition) throws SQLException {
        // Create a query statement and query the database
        Statement statement = null;
        ResultSet resultset = null;
        String SQL_QUERY = unnamed.M.B("");
        if (condition.trim().length() > 0) {
            SQL_QUERY += unnamed.M.B("") + condition;
        }
        try {
            statement = connection.createStatement();
            resultset = statement.executeQuery(SQL_QUERY);
            // Read all the results and populate the result VOs
            items = new Vector(100, 100);
            while (resultset.next()) {
                ExCATEGORY vcb = new ExCATEGORY(connection);
                vcb.fillFromResultSet(resultset);
                items.addElement(vcb);
            }
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (resultset != null) {
                    resultset.close();
                }
            } catch (SQLException se) {
            }
        }
        position = 0; // Reset the current position to the first element
        return items.size();
    }

    /*
     * Sets the current to the last row in the list
     */
    public boolean moveToLast() {
        if (items == null) {
            return false;
        }
        position = items.size() - 1; // Point to the last element
        return true;
    }

    /*
     * Fetch and populate all rows from the table, represented by this VO
     */
    public int loadAll() throws SQLException {
        return query("");
    }

    public CategoryList(Connection con) {
        this.connection = con;
    }

} // End class
