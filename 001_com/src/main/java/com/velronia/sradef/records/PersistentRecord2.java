/*
 * Maps one request row between fields inherited from RequestWrapper and a JDBC table. findById
 * reads a row through populate, insert and store write the fields as eight bound parameters,
 * update rewrites the row keyed by originalRequestID, and delete removes the row keyed by
 * requestID. Each SQL string is built once by its build method on first use and cached in a field,
 * so subclasses can override the builders. Each CRUD method returns false without touching the
 * database when the object is detached or has no connection.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A request row that can be loaded, inserted, updated and deleted.
 */
public class PersistentRecord2 extends RequestWrapper {

    /**
     * Set only by the constructors; when true, each CRUD method returns false before it looks at
     * connection.
     */
    protected boolean detached; // true when not bound to a connection
    /**
     * This class never opens or closes the connection; the caller owns its lifetime.
     */
    protected Connection connection; // Active database connection. Ignored when detached.
    /**
     * Each SQL field starts null and is filled on first use by its build method, then reused by
     * later calls on this object.
     */
    protected String selectSql = null;
    protected String insertSql = null;
    protected String updateSql = null;
    protected String deleteSql = null;
    /**
     * Set true after findById, insert or update completes; set false after delete, or when
     * findById throws.
     */
    protected boolean saved; // Is the object in database?

    /**
     * Set up a detached object
     */
    public PersistentRecord2() {
        detached = true;
        this.connection = null;
        this.modified = false;
        this.saved = false;
    }

    /**
     * Set up an attached object, connected to the database
     */
    public PersistentRecord2(Connection connection) {
        this.connection = connection;
        this.detached = false;
        this.modified = false;
        this.saved = false;
    }

    /**
     * Method to populate object from a result set. May be called externally for
     * a detached object.
     */
    public void populate(ResultSet rs) throws SQLException {
        // Columns are read by label, so the order of these reads need not match the order of the
        // select list.
        this.requestID = rs.getString(unnamed.StringDecoder.decode(""));
        // The loaded id is kept as originalRequestID so that a later update can still find this
        // row after requestID is changed.
        originalRequestID = this.requestID;
        requester = rs.getString(unnamed.StringDecoder.decode(""));
        creationTime = rs.getTimestamp(unnamed.StringDecoder.decode(""));
        owner = rs.getString(unnamed.StringDecoder.decode(""));
        updateTime = rs.getTimestamp(unnamed.StringDecoder.decode(""));
        status = rs.getString(unnamed.StringDecoder.decode(""));
        note = rs.getString(unnamed.StringDecoder.decode(""));
        logFileName = rs.getString(unnamed.StringDecoder.decode(""));
    }

    /**
     * Finds a row in the database and populates this object with it. CRUD
     * method.
     */
    public boolean findById( java.lang.String requestID)  throws SQLException {
        // Returns false rather than throwing when the object cannot reach a database.
        if(detached) {
            return false;
        }
        if (connection == null) {
            return false;
        }
        if (selectSql == null) {
            selectSql = buildSelectSql(); // Lazy init
        }
        PreparedStatement stmt = null;
        boolean result = false;
        ResultSet resultSet = null;
        try {
            stmt = connection.prepareStatement(selectSql);
            // Null ids are bound with setNull and an explicit VARCHAR type, the same pattern used
            // for every nullable parameter below.
            if (requestID == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, requestID);
            }
            resultSet = stmt.executeQuery();
            // Only the first row is used; if none matches, the fields keep their earlier values
            // and the result stays false.
            if (resultSet.next()) {
                populate(resultSet);
                result = true;
            }
        } catch (SQLException se) {
            // On a query failure the flags are cleared before rethrowing, so the object is not
            // reported as stored.
            this.saved = false;
            this.modified = false;
            throw se;
        } finally {
            // Close errors are swallowed, so they cannot replace the original exception or the
            // result.
            try {
                if (resultSet != null) resultSet.close();
                if (stmt != null) stmt.close();
            } catch (SQLException se2) {
            }
        }
        // Reached only when no exception was thrown; the flags are set whether or not a row was
        // found.
        this.saved = true;
        this.modified = false;
        return result;
    }

    /**
     * Builds the SELECT statement
     */
    protected String buildSelectSql() {
        // The SQL text is joined from three decoded pieces; 512 is only the initial buffer
        // capacity.
        StringBuffer sb = new StringBuffer(512);
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        return sb.toString();
    }


    /**
     * Inserts the record in the table. Return true if successful, false
     * otherwise.
     */
    public boolean insert()throws SQLException {
        if(detached) {
            return false;
        }
        PreparedStatement stmt = null;
        if (connection == null) {
            return false;
        }
        try {
            // Parameters 1 to 8 are bound in the same field order that populate reads, so the
            // built INSERT must list its placeholders in that order.
            if(insertSql == null) insertSql = buildInsertSql(); // Lazy init
            stmt = connection.prepareStatement(insertSql);
            if (requestID == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, requestID);
            }
            if (requester == null) {
                stmt.setNull(2, Types.VARCHAR);
            } else {
                stmt.setString(2, requester);
            }
            if (creationTime == null) {
                stmt.setNull(3, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(3, creationTime);
            }
            if (owner == null) {
                // A null owner is bound with the CHAR type, unlike the VARCHAR used for the other
                // string fields.
                stmt.setNull(4, Types.CHAR);
            } else {
                stmt.setString(4, owner);
            }
            if (updateTime == null) {
                stmt.setNull(5, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(5, updateTime);
            }
            if (status == null) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, status);
            }
            if (note == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else {
                stmt.setString(7, note);
            }
            if (logFileName == null) {
                stmt.setNull(8, Types.VARCHAR);
            } else {
                stmt.setString(8, logFileName);
            }

            // The update count is ignored, so insert returns true whenever no SQLException occurs.
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException se2) {
            }
        }
        this.saved = true;
        this.modified = false;
        // Without this step, a later update would look for the row under whatever id the object
        // had before the insert.
        this.originalRequestID = this.requestID; // Important for update
        return true;
    }

    /**
     * Builds the INSERT statement
     */
    protected String buildInsertSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Writes this object's values to its row, found by the original request id.
     */
    public boolean update() throws SQLException {
        if(detached) {
            return false;
        }
        PreparedStatement stmt = null;
        if (connection == null) {
            return false;
        }
        // The same parameter order as insert is used for 1 to 8, with one extra key parameter
        // after them.
        if(updateSql == null) updateSql = buildUpdateSql(); // Lazy init
        try {
            stmt = connection.prepareStatement(updateSql);
            if (requestID == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, requestID);
            }
            if (requester == null) {
                stmt.setNull(2, Types.VARCHAR);
            } else {
                stmt.setString(2, requester);
            }
            if (creationTime == null) {
                stmt.setNull(3, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(3, creationTime);
            }
            if (owner == null) {
                stmt.setNull(4, Types.CHAR);
            } else {
                stmt.setString(4, owner);
            }
            if (updateTime == null) {
                stmt.setNull(5, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(5, updateTime);
            }
            if (status == null) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, status);
            }
            if (note == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else {
                stmt.setString(7, note);
            }
            if (logFileName == null) {
                stmt.setNull(8, Types.VARCHAR);
            } else {
                stmt.setString(8, logFileName);
            }
            // Parameter 9 selects the row to change; when requestID is non-null it carries
            // originalRequestID, so an id change from A to B binds B as parameter 1 and A as
            // parameter 9.
            if(requestID == null) {
                stmt.setNull(9, Types.VARCHAR);
            } else {
                stmt.setString(9, originalRequestID);
            }

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException se2) {
            }
        }
        // After success, the new id becomes the key for the next update.
        this.originalRequestID = this.requestID;
        this.saved = true;
        this.modified = false;
        return true;
    }

    /**
     * Builds the UPDATE statement
     */
    protected String buildUpdateSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Deletes the record from the table
     */
    public boolean delete() throws SQLException {
        if(detached) {
            return false;
        }
        PreparedStatement stmt = null;
        if (connection == null) {
            return false;
        }
        if(deleteSql == null) deleteSql = buildDeleteSql(); // Lazy init
        try {
            stmt = connection.prepareStatement(deleteSql);
            // Rows are matched by the current requestID, not by originalRequestID, so an id
            // changed but not yet saved deletes by the new value.
            if (requestID == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, requestID);
            }
            // As in insert, the affected row count is ignored, so true is returned even if no row
            // matched.
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException se) {
            throw se;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException se2) {
            }
        }
        // Only saved is cleared; modified is left as it was.
        this.saved = false;
        return true;
    }

    /**
     * Builds the DELETE statement
     */
    protected String buildDeleteSql() {
        // Built from two decoded pieces and bound with a single parameter, the id.
        StringBuffer sb = new StringBuffer(512);
        sb.append(unnamed.StringDecoder.decode(""));
        sb.append(unnamed.StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * Stores the given values in this object and inserts them as a new row.
     */
    public boolean store(java.lang.String requestID, java.lang.String requester, java.sql.Timestamp creationTime, java.lang.String owner, java.sql.Timestamp updateTime, java.lang.String status, java.lang.String note, java.lang.String logFileName)throws SQLException {
        // All eight fields are overwritten, nulls included, before insert runs; if the object is
        // detached they stay set even though insert returns false.
        this.requestID = requestID;
        this.requester = requester;
        this.creationTime = creationTime;
        this.owner = owner;
        this.updateTime = updateTime;
        this.status = status;
        this.note = note;
        this.logFileName = logFileName;
        return insert();
    }

    public boolean isSaved() {
      return this.saved;
    }
    
    /**
     * Does this object have any modifications?
     */
    @Override
    public boolean isModified() {
      // Returns the inherited flag, which the CRUD methods here only ever clear; no method in this
      // class sets it to true.
      return this.modified;
    }
}
