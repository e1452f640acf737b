package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

/**Class represents one record in database table ADMINPREF. <br>
 * The field values live in VOADMINPREF; this class adds the database operations
 * (fetch, insert, update and delete) for them.
 */

public class DaoADMINPREF extends VOADMINPREF {

    /**Original connection to the database to be used for selects, inserts, updates and deletions.*/
    protected Connection dbConn;

    /**Set to true when this instance has no connection and must not write to the database.*/
    protected boolean readOnly;

    /**Contains string used to select values from the database.*/
    protected String selectSQLString = null;

    /**Contains string used to insert values into the database.*/
    protected String insertSQLString;

    /**Contains string used to update records in the database.*/
    protected String updateSQLString;

    /**Contains string used to delete records from the database.*/
    protected String deleteSQLString;

    /**Set to true after the values were fetched, inserted or posted; false after a delete.*/
    protected boolean valid;

    /**When true there are pending modifications in the instance that have not been posted to the database.*/
    @Override
    public boolean isDirty() { return dirty; }

    /**This constructor builds a read-only instance that is NOT connected to the database.
     * All attempts to write to the database return false and no updates, inserts or deletions
     * will take place.  Use this constructor to create an instance of just the fields for this class.*/
    public DaoADMINPREF() {
        this.dbConn = null;
        readOnly = true;
        dirty = false;
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        valid = false;
    }

    /**This constructor builds an instance ready for use with a connection to the database.
     * Use this constructor to create a modifiable instance that can be used to update records
     * in the database table corresponding to this instance. <br>
     * @param conn JDBC connection to be used for communications.
     */
    public DaoADMINPREF(Connection conn) {
        this.dbConn = conn;
        readOnly = false;
        dirty = false;
        insertSQLString = null;
        updateSQLString = null;
        deleteSQLString = null;
        valid = false;
    }

    /**Returns text used to select a record from the database by its primary key. */
    protected String getSelectString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**Returns text used to insert a record into the database. */
    protected String getInsertString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**Returns text used to update a record in the database by its primary key. */
    protected String getUpdateString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**Returns text used to delete a record from the database by its primary key. */
    protected String getDeleteString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    /**This method sets the fields according to the values from the resultSet.
     * @param rs the ResultSet positioned on the row whose columns correspond
     * to the fields in this instance.
     * @throws SQLException if things break along the way.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {
        PID = new Integer(rs.getInt(StringDecoder.decode("")));
        org_PID = PID;
        SAID = new Integer(rs.getInt(StringDecoder.decode("")));
        PNAME = rs.getString(StringDecoder.decode(""));
        PVALUE = rs.getString(StringDecoder.decode(""));
    }

    /**Sets the given values and inserts them into the database.
     * @param said 
     * @param name 
     * @param value 
     * @throws SQLException if an error occurs inserting the record.
     * @return true if the insertion succeeded; false if not.
     */
    public boolean insert(Integer said, String name, String value) throws SQLException {
        SAID = said;
        PNAME = name;
        PVALUE = value;
        return insert();
    }

    /** This method inserts data into the database according to the fields in this instance
     * and then reads back the generated PID, all in one transaction.
     * @throws SQLException if there is an error; the transaction is rolled back.
     * @return true if the operation succeeded; false if the instance is read-only or has no connection.
     */
    public boolean insert() throws SQLException {
        if(readOnly) {return false;}
        if(dbConn == null) {return false;}
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            dbConn.setAutoCommit(false);

            if(insertSQLString == null) {
                insertSQLString = getInsertString();
            }
            pstmt = dbConn.prepareStatement(insertSQLString);
            // expand statement :-)
            if(SAID == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, SAID.intValue());
            }
            if(PNAME == null) {
                pstmt.setNull(2, Types.VARCHAR);
            }
            else {
                pstmt.setString(2, PNAME);
            }
            if(PVALUE == null) {
                pstmt.setNull(3, Types.VARCHAR);
            }
            else {
                pstmt.setString(3, PVALUE);
            }

            pstmt.executeUpdate();
            pstmt.close();
            valid = true;
            dirty = false;
	    String sql = StringDecoder.decode("");
	    stmt = dbConn.createStatement();
	    rs = stmt.executeQuery(sql);
	    if (rs.next()) {
		PID = new Integer(rs.getInt(1));
	    }
	    rs.close();
	    stmt.close();
	    org_PID = PID;
            dbConn.commit();
            dbConn.setAutoCommit(true);
        }
        catch (SQLException sex) {
            dbConn.rollback();
            dbConn.setAutoCommit(true);
            throw sex;
        }
        finally {
            try {if(pstmt != null) {pstmt.close();}}
            catch(SQLException sex) {}
        }

        return true;
    } //insert()

    /** This method updates the record in the database; the WHERE clause uses the original PID value.
     * @throws SQLException if there is an error.
     * @return true if the operation succeeded; false if the instance is read-only or has no connection.
     */
    public boolean post() throws SQLException {
        if(readOnly) {return false;}
        if(dbConn == null) {return false;}
        PreparedStatement pstmt = null;
        try {

            if(updateSQLString == null) {
                updateSQLString = getUpdateString();
            }
            pstmt = dbConn.prepareStatement(updateSQLString);
            // expand statement :-)
            if(SAID == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, SAID.intValue());
            }
            if(PNAME == null) {
                pstmt.setNull(2, Types.VARCHAR);
            }
            else {
                pstmt.setString(2, PNAME);
            }
            if(PVALUE == null) {
                pstmt.setNull(3, Types.VARCHAR);
            }
            else {
                pstmt.setString(3, PVALUE);
            }
            if(PID == null) {
                pstmt.setNull(4, Types.INTEGER);
            }
            else {
                pstmt.setInt(4, org_PID.intValue());   // fields WHERE clause use the original values.
            }

            pstmt.executeUpdate();
            pstmt.close();
            org_PID = PID; // update the original value for PID so that it can now be modified.
            valid = true;
            dirty = false;

        }
        catch (SQLException sex) {
            throw sex;
        }
        finally {
            try {if(pstmt != null) {pstmt.close();}}
            catch(SQLException sex) {}
        }

        return true;
    } // post()

    /** This method deletes the record from the database based on the PID field in this class.
     * @return true if the operation succeeded; false if the instance is read-only or has no connection.
     * @throws SQLException if there is an error.
     */
    public boolean delete() throws SQLException {
        if(readOnly) {return false;}
        if(dbConn == null) {return false;}
        PreparedStatement pstmt = null;
        try {

            if(deleteSQLString == null) {
                deleteSQLString = getDeleteString();
            }
            pstmt = dbConn.prepareStatement(deleteSQLString);
            // expand statement :-)
            if(PID == null) {
                pstmt.setNull(1, Types.INTEGER);
            }
            else {
                pstmt.setInt(1, PID.intValue());
            }

            pstmt.executeUpdate();
            pstmt.close();

            valid = false;
        }
        catch (SQLException sex) {
            throw sex;
        }
        finally {
            try {if(pstmt != null) {pstmt.close();}}
            catch(SQLException sex) {}
        }
        return true;
    } // delete()

    /**This method attempts to fill in the fields in this instance through a
     * query of the database according to the given primary key.
     * @param aPK value to use as an identifier in the search. Primary key field in the
     * database table matches this.
     * @throws SQLException if there is an error; the instance is then marked invalid.
     * @return true if a record was found; false if not.
     */
    public boolean fetchByPk(Integer aPK) throws SQLException {
        if(readOnly) {return false;}
        if(dbConn == null) {return false;}
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean ret = false; // this is the value returned.
        try {

            if(selectSQLString == null) {
                selectSQLString = getSelectString();
            }
            pstmt = dbConn.prepareStatement(selectSQLString);
            // expand statement :-)
            if(aPK == null) {
                pstmt.setNull(1, Types.INTEGER);   // put into on where expansion part.
            }
            else {
                pstmt.setInt(1, aPK.intValue());
            }
            rs = pstmt.executeQuery();
            while(rs.next()) { // first result
                fillFromResultSet(rs);
                ret = true;
                break; // ignore successive record(s)
            }
        } // try
        catch (SQLException sex) {
            valid = false;
            dirty = false;
            throw sex;
        }
        finally {
            try {
                if(rs != null) {rs.close();}
                if(pstmt != null) {pstmt.close();}
            }
            catch(SQLException sex) {}
        }
        valid = true;
        dirty = false;
        return ret;
    } // fetchByPk()

    public boolean isValid() {
        return valid;
    }

} //class DaoADMINPREF
