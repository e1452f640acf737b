/*
 * Maps one row of the ACCESS_LOG table onto the inherited value fields and moves it to and from
 * the database over a JDBC connection. A DAO built with a connection can fetch a row by key into
 * the fields (fetchByPk, which fills them through fillFromResultSet), insert the fields as a new
 * row and read back its generated key, post the fields over the stored row, or delete that row.
 * Each operation builds its SQL text once through a get...String method, caches it in a field,
 * then binds the fields by position in a fixed order. The valid, dirty, ID and org_ID state
 * changes after each successful call, and a DAO built without a connection is read-only, so every
 * database operation on it returns false.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

/**
 * SQL DAO object for table <code>ACCESS_LOG</code>.
 */
public class DaoACCESS_LOG extends VOACCESS_LOG {
    /**
     * Connection used by every operation; when it is null they return false. This class never
     * opens or closes it, but insert switches its auto-commit mode.
     */
    protected Connection dbConn;

    /**
     * Query text cached on the first fetchByPk from getSelectString and reused by later fetches on
     * this instance.
     */
    protected String selectSQLString = null;

    /**
     * Insert text cached on the first insert and reused afterwards.
     */
    protected String insertSQLString = null;

    /**
     * True for the no-argument constructor and false when a connection is given; when true,
     * fetchByPk, insert, post and delete return false before touching the database.
     */
    protected boolean readOnly;

    /**
     * Reports the inherited dirty flag, which fetchByPk, post and insert clear; no method in this
     * class sets it to true.
     */
    @Override
    public boolean isDirty() {

        return dirty;

    }

    /**
     * Deletes the row whose key is the current ID, bound as the only parameter (SQL NULL if ID is
     * null), and marks the object invalid. Returns false when read-only or unconnected, and true
     * once the statement runs, whether or not a row matched, since the update count is ignored.
     */
    public boolean delete() throws SQLException {
        if (readOnly)
            return false;
        PreparedStatement delPsmt = null;
        if (dbConn == null)
            return false;

        // Built on first use and kept for later deletes on this instance.
        if (deleteSQLString == null)
            deleteSQLString = getDeleteString();

        try {
            delPsmt = dbConn.prepareStatement(deleteSQLString);

            int iCol = 1;

            if (ID == null)
                delPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                delPsmt.setInt(iCol++, ID.intValue());
            delPsmt.executeUpdate();
            // Closed here and again in finally; closing an already closed statement has no effect,
            // and the finally block covers the path where executeUpdate throws.
            delPsmt.close();
            // Only valid is cleared; dirty and the field values stay as they were, so the object
            // still holds the deleted row's data.
            valid = false;

        } catch (SQLException dbExc) {
            // Rethrown unchanged; the finally block still closes the statement.
            throw dbExc;
        } finally {
            // Errors from closing are swallowed so they cannot replace the original exception or
            // the return value.
            try {
                if (delPsmt != null) {
                    delPsmt.close();
                }
            } catch (SQLException eClose) {
            }

        }
        return true;
    }

    /**
     * Delete text cached on the first delete from getDeleteString.
     */
    protected String deleteSQLString;

    /**
     * Joins three decoded segments into the fetch query; fetchByPk binds exactly one parameter,
     * the key, into the result.
     */
    protected String getSelectString() {
        StringBuffer selstmt = new StringBuffer(512);

        selstmt.append( StringDecoder.decode(""));
        selstmt.append( StringDecoder.decode(""));
        selstmt.append( StringDecoder.decode(""));

        return selstmt.toString();
    }

    /**
     * False at first, after delete and after a failed fetch; true after a successful post, insert
     * or fetchByPk, including a fetch that found no row.
     */
    protected boolean valid;

    /**
     * Update text cached on the first post from getUpdateString.
     */
    protected String updateSQLString;

    /**
     * Joins three decoded segments into the update text; post binds 20 parameters into it, the 19
     * non-key columns followed by the key.
     */
    protected String getUpdateString() {
        StringBuffer updstmt = new StringBuffer(512);

        updstmt.append( StringDecoder.decode(""));
        updstmt.append( StringDecoder.decode(""));
        updstmt.append( StringDecoder.decode(""));

        return updstmt.toString();
    }

    /**
     * Writes all 19 non-key fields over the stored row, then marks the object valid and clean.
     * Returns false when read-only or unconnected, and true once the update runs, whether or not a
     * row matched.
     */
    public boolean post() throws SQLException {
        if (readOnly)
            return false;
        PreparedStatement updPsmt = null;
        if (dbConn == null)
            return false;

        if (updateSQLString == null)
            updateSQLString = getUpdateString();

        try {
            updPsmt = dbConn.prepareStatement(updateSQLString);

            // Every if/else below consumes exactly one position, so the order here must match the
            // placeholder order in the update text: VER is position 1, DATE_ADDED 2, and so on to
            // DESCRIP at 19; a null DATE_ADDED still uses position 2 through setNull.
            int iCol = 1;

            // Null fields go out as SQL NULL with a type matching the column kind, because calling
            // intValue on a null Integer would throw.
            if (VER == null)
                updPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                updPsmt.setInt(iCol++, VER.intValue());
            if (DATE_ADDED == null)
                updPsmt.setNull(iCol++, java.sql.Types.TIMESTAMP);
            else
                updPsmt.setTimestamp(iCol++, DATE_ADDED);
            if (FILE_TYPE == null)
                updPsmt.setNull(iCol++, java.sql.Types.CHAR);
            else
                updPsmt.setString(iCol++, FILE_TYPE);
            if (TLF == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, TLF);
            if (EVENT_STR == null)
                updPsmt.setNull(iCol++, java.sql.Types.CHAR);
            else
                updPsmt.setString(iCol++, EVENT_STR);
            if (USER_ID == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, USER_ID);
            if (IP_ADDRESS == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, IP_ADDRESS);
            if (SOURCE == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, SOURCE);
            if (SRC_FILE_PATH == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, SRC_FILE_PATH);
            if (SRC_FILE_NAME == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, SRC_FILE_NAME);
            if (SRC_FILE_PATH_LC == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, SRC_FILE_PATH_LC);
            if (SRC_FILE_NAME_LC == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, SRC_FILE_NAME_LC);
            if (SRC_HASH == null)
                updPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                updPsmt.setInt(iCol++, SRC_HASH.intValue());
            if (DEST_FILE_PATH == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, DEST_FILE_PATH);
            if (DEST_FILE_NAME == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, DEST_FILE_NAME);
            if (DEST_FILE_PATH_LC == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, DEST_FILE_PATH_LC);
            if (DEST_FILE_NAME_LC == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, DEST_FILE_NAME_LC);
            if (DEST_HASH == null)
                updPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                updPsmt.setInt(iCol++, DEST_HASH.intValue());
            if (DESCRIP == null)
                updPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                updPsmt.setString(iCol++, DESCRIP);
            // Position 20, the key, takes org_ID, the key from the last fetch, insert or post,
            // rather than the current ID.
            if (ID == null)
                updPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                updPsmt.setInt(iCol++, org_ID.intValue());
            updPsmt.executeUpdate();
            updPsmt.close();
            // After the update succeeds, the current ID becomes the remembered key for the next
            // post.
            org_ID = ID;
            valid = true;
            dirty = false;

        } catch (SQLException dbExc) {
            throw dbExc;
        } finally {
            try {
                if (updPsmt != null) {
                    updPsmt.close();
                }
            } catch (SQLException eClose) {
            }

        }
        return true;
    }

    /**
     * Joins three decoded segments into the insert text; insert binds 19 parameters into it and
     * leaves the key out, reading it back afterwards.
     */
    protected String getInsertString() {
        StringBuffer insstmt = new StringBuffer(512);

        insstmt.append( StringDecoder.decode(""));
        insstmt.append( StringDecoder.decode(""));
        insstmt.append( StringDecoder.decode(""));

        return insstmt.toString();
    }

    /**
     * Adds the 19 non-key fields as a new row, reads back the generated key into ID and org_ID,
     * and commits both steps together. Returns false when read-only or unconnected; on an SQL
     * error the transaction is rolled back and the exception rethrown.
     */
    public boolean insert() throws SQLException {
        if (readOnly)
            return false;
        PreparedStatement insPsmt = null;
        if (dbConn == null)
            return false;

        try {
            // Auto-commit is switched off so the insert and the key read-back commit or roll back
            // as one unit; it is set to true again on both the success and the failure path.
            dbConn.setAutoCommit(false);
            if (insertSQLString == null)
                insertSQLString = getInsertString();
            insPsmt = dbConn.prepareStatement(insertSQLString);

            // Same 19-column order as post without the trailing key, so positions 1 to 19 must
            // match the placeholders in the insert text.
            int iCol = 1;

            if (VER == null)
                insPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                insPsmt.setInt(iCol++, VER.intValue());
            if (DATE_ADDED == null)
                insPsmt.setNull(iCol++, java.sql.Types.TIMESTAMP);
            else
                insPsmt.setTimestamp(iCol++, DATE_ADDED);
            if (FILE_TYPE == null)
                insPsmt.setNull(iCol++, java.sql.Types.CHAR);
            else
                insPsmt.setString(iCol++, FILE_TYPE);
            if (TLF == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, TLF);
            if (EVENT_STR == null)
                insPsmt.setNull(iCol++, java.sql.Types.CHAR);
            else
                insPsmt.setString(iCol++, EVENT_STR);
            if (USER_ID == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, USER_ID);
            if (IP_ADDRESS == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, IP_ADDRESS);
            if (SOURCE == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, SOURCE);
            if (SRC_FILE_PATH == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, SRC_FILE_PATH);
            if (SRC_FILE_NAME == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, SRC_FILE_NAME);
            if (SRC_FILE_PATH_LC == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, SRC_FILE_PATH_LC);
            if (SRC_FILE_NAME_LC == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, SRC_FILE_NAME_LC);
            if (SRC_HASH == null)
                insPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                insPsmt.setInt(iCol++, SRC_HASH.intValue());
            if (DEST_FILE_PATH == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, DEST_FILE_PATH);
            if (DEST_FILE_NAME == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, DEST_FILE_NAME);
            if (DEST_FILE_PATH_LC == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, DEST_FILE_PATH_LC);
            if (DEST_FILE_NAME_LC == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, DEST_FILE_NAME_LC);
            if (DEST_HASH == null)
                insPsmt.setNull(iCol++, java.sql.Types.INTEGER);
            else
                insPsmt.setInt(iCol++, DEST_HASH.intValue());
            if (DESCRIP == null)
                insPsmt.setNull(iCol++, java.sql.Types.VARCHAR);
            else
                insPsmt.setString(iCol++, DESCRIP);
            insPsmt.executeUpdate();
            insPsmt.close();
            valid = true;
            dirty = false;

            // read back the key generated for the new row
            String getPkIdStmt =  StringDecoder.decode("");
            // Runs on the same connection and open transaction, so the key query sees the row just
            // inserted.
            Statement pkStmt = dbConn.createStatement();
            ResultSet pkRes = pkStmt.executeQuery(getPkIdStmt);
            // If the key query returns no row, ID keeps its earlier value.
            if (pkRes.next())
                ID = new Integer(pkRes.getInt(1));
            pkRes.close();
            pkStmt.close();

            // Remembering the new key in org_ID makes a later post target the row just inserted.
            org_ID = ID;

            dbConn.commit();
            dbConn.setAutoCommit(true);
        } catch (SQLException dbExc) {
            // Undoes the insert if any step, including the key read-back, failed, and restores
            // auto-commit before rethrowing.
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw dbExc;
        } finally {
            try {
                if (insPsmt != null) {
                    insPsmt.close();
                }
            } catch (SQLException eClose) {
            }

        }
        return true;
    }

    /**
     * Builds a read-only DAO with no connection; its fields can be set and read, but every
     * database operation returns false.
     */
    public DaoACCESS_LOG() {
        super();
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }

    /**
     * Builds a writable DAO on the given connection; passing null leaves readOnly false, yet each
     * operation still returns false through its dbConn check.
     */
    public DaoACCESS_LOG(java.sql.Connection connection) {

        super();
        updateSQLString = null;
        deleteSQLString = null;
        dbConn = connection;
        readOnly = false;
        dirty = false;
        valid = false;
    }

    /**
     * Loads the row matching custID into the fields and returns true only if a row was found. A
     * missing row leaves the fields unchanged with valid true and dirty false; an SQL error sets
     * valid false and is rethrown. Returns false when read-only or unconnected.
     */
    public boolean fetchByPk(Integer custID) throws SQLException {

        if (readOnly)
            return false;
        PreparedStatement selPsmt = null;
        ResultSet selRes = null;
        boolean success = false;

        if (dbConn == null)
            return false;

        if (selectSQLString == null)
            selectSQLString = getSelectString();
        try {

            selPsmt = dbConn.prepareStatement(selectSQLString);
            // A null key is sent as SQL NULL rather than unboxed.
            if (custID == null)
                selPsmt.setNull(1, java.sql.Types.INTEGER);
            else
                selPsmt.setInt(1, custID.intValue());
            selRes = selPsmt.executeQuery();
            // Only the first row is read; any further rows are ignored.
            if (selRes.next()) {
                fillFromResultSet(selRes);
                success = true;
            }
            valid = true;
            dirty = false;
        } catch (SQLException xcp) {
            valid = false;
            dirty = false;
            throw xcp;
        } finally {
            // The result set is closed before its statement, and errors from closing are
            // swallowed.
            try {
                if (selRes != null) {
                    selRes.close();
                }
                if (selPsmt != null) {
                    selPsmt.close();
                }
            } catch (SQLException eClose) {
            }

        }
        return success;
    }

    /**
     * Copies the result set's current row into the fields by column label, so the caller must
     * already have moved it onto a row with next(). Integer columns are read with getInt, which
     * gives 0 for SQL NULL, so ID, VER, SRC_HASH and DEST_HASH become 0 rather than null in that
     * case.
     */
    public void fillFromResultSet(ResultSet selectResultSet)
            throws SQLException {

        ID = new Integer(selectResultSet.getInt( StringDecoder.decode("")));

        // Remembers the loaded key in org_ID so a later post updates this row.
        org_ID = ID;

        VER = new Integer(selectResultSet.getInt( StringDecoder.decode("")));

        DATE_ADDED = selectResultSet.getTimestamp( StringDecoder.decode(""));

        FILE_TYPE = selectResultSet.getString( StringDecoder.decode(""));

        TLF = selectResultSet.getString( StringDecoder.decode(""));

        EVENT_STR = selectResultSet.getString( StringDecoder.decode(""));

        USER_ID = selectResultSet.getString( StringDecoder.decode(""));

        IP_ADDRESS = selectResultSet.getString( StringDecoder.decode(""));

        SOURCE = selectResultSet.getString( StringDecoder.decode(""));

        SRC_FILE_PATH = selectResultSet.getString( StringDecoder.decode(""));

        SRC_FILE_NAME = selectResultSet.getString( StringDecoder.decode(""));

        SRC_FILE_PATH_LC = selectResultSet.getString( StringDecoder.decode(""));

        SRC_FILE_NAME_LC = selectResultSet.getString( StringDecoder.decode(""));

        SRC_HASH = new Integer(selectResultSet.getInt( StringDecoder.decode("")));

        DEST_FILE_PATH = selectResultSet.getString( StringDecoder.decode(""));

        DEST_FILE_NAME = selectResultSet.getString( StringDecoder.decode(""));

        DEST_FILE_PATH_LC = selectResultSet.getString( StringDecoder.decode(""));

        DEST_FILE_NAME_LC = selectResultSet.getString( StringDecoder.decode(""));

        DEST_HASH = new Integer(selectResultSet.getInt( StringDecoder.decode("")));

        DESCRIP = selectResultSet.getString( StringDecoder.decode(""));

    }

    /**
     * Assigns all 19 non-key fields from the arguments, in the order insert() binds them, then
     * calls insert(). The fields stay overwritten even when insert() returns false because the DAO
     * is read-only or unconnected.
     */
    public boolean insert(Integer ver_DB, java.sql.Timestamp date_added_DB,
            String file_type_DB, String tlf_DB, String event_str_DB,
            String user_id_DB, String ip_address_DB, String source_DB,
            String src_file_path_DB, String src_file_name_DB,
            String src_file_path_lc_DB, String src_file_name_lc_DB,
            Integer src_hash_DB, String dest_file_path_DB,
            String dest_file_name_DB, String dest_file_path_lc_DB,
            String dest_file_name_lc_DB, Integer dest_hash_DB,
            String descrip_DB) throws SQLException {

        VER = ver_DB;
        DATE_ADDED = date_added_DB;
        FILE_TYPE = file_type_DB;
        TLF = tlf_DB;
        EVENT_STR = event_str_DB;
        USER_ID = user_id_DB;
        IP_ADDRESS = ip_address_DB;
        SOURCE = source_DB;
        SRC_FILE_PATH = src_file_path_DB;
        SRC_FILE_NAME = src_file_name_DB;
        SRC_FILE_PATH_LC = src_file_path_lc_DB;
        SRC_FILE_NAME_LC = src_file_name_lc_DB;
        SRC_HASH = src_hash_DB;
        DEST_FILE_PATH = dest_file_path_DB;
        DEST_FILE_NAME = dest_file_name_DB;
        DEST_FILE_PATH_LC = dest_file_path_lc_DB;
        DEST_FILE_NAME_LC = dest_file_name_lc_DB;
        DEST_HASH = dest_hash_DB;
        DESCRIP = descrip_DB;
        return insert();
    }

    /**
     * Reports the valid flag set by fetchByPk, insert and post and cleared by delete or a failed
     * fetch.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Joins two decoded segments into the delete text; delete binds one parameter, the current ID,
     * into it.
     */
    protected String getDeleteString() {
        StringBuffer delstmt = new StringBuffer(512);

        delstmt.append( StringDecoder.decode(""));
        delstmt.append( StringDecoder.decode(""));

        return delstmt.toString();
    }
}
