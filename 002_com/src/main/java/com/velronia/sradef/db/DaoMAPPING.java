/*
 * Maps one table row onto the inherited VOMAPPING fields and moves it to and from the database
 * through JDBC. A caller builds the object with a Connection, since the no-argument constructor
 * leaves it read-only and then the four database methods return false. It then calls insert,
 * fetchByPk, post or delete; each builds its SQL text once through the matching get*String method,
 * binds the fields in a fixed order and runs a prepared statement. fillFromResultSet copies a
 * fetched row into the fields, and the valid and dirty flags record whether the fields match a
 * stored row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoMAPPING
extends VOMAPPING {

/**
 * True only for an object built without a connection; insert, fetchByPk, post and delete check it
 * first and return false without touching the database.
 */
protected boolean readOnly;
/**
 * Each SQL text stays null until its first use, is then built and reused for the life of this
 * object.
 */
protected String insertSQLString;
protected String updateSQLString;
protected String deleteSQLString;
protected String selectSQLString = null;
/**
 * Set true after a successful insert, fetch or update, and false after a delete or a failed fetch.
 */
protected boolean valid;
protected Connection dbConn;

/**
 * Without a connection the object can only hold values.
 */
public DaoMAPPING() {
	this.insertSQLString = null;
	this.updateSQLString = null;
	this.deleteSQLString = null;
	this.dbConn = null;
	this.readOnly = true;
	this.dirty = false;
	this.valid = false;
}

public DaoMAPPING(Connection pCon) {
	this.insertSQLString = null;
	this.updateSQLString = null;
	this.deleteSQLString = null;
	this.dbConn = pCon;
	this.readOnly = false;
	this.dirty = false;
	this.valid = false;
}

public boolean isValid()
{
	return this.valid;
}

@Override
public boolean isDirty()
{
	return this.dirty;
}

/**
 * Copies the eleven non-key values into the fields and delegates to insert(), so the same binding
 * order applies; ID is not taken here.
 */
public boolean insert(String p_CONTENTFILE,
                   				String p_SUBJECT,
                   				String p_DESCRIPTION,
                   				String p_KEYWORD,
                   				Integer p_CATID,
                   				String p_SHORTNAME,
                   				String p_SITENAME,
                   				Timestamp p_CREATEDON,
                   				Timestamp p_LASTMODIFIED,
                   				Integer p_PARENTID,
                   				String p_ACCESSKEY) throws SQLException
{
	this.CONTENTFILE = p_CONTENTFILE;
	this.SUBJECT = p_SUBJECT;
	this.DESCRIPTION = p_DESCRIPTION;
	this.KEYWORD = p_KEYWORD;
	this.CATID = p_CATID;
	this.SHORTNAME = p_SHORTNAME;
	this.SITENAME = p_SITENAME;
	this.CREATEDON = p_CREATEDON;
	this.LASTMODIFIED = p_LASTMODIFIED;
	this.PARENTID = p_PARENTID;
	this.ACCESSKEY = p_ACCESSKEY;

	return insert();
}

public boolean insert() throws SQLException {
	// Returns false without an exception for a read-only object or a missing connection.
	if (readOnly) return false;
	int pCnt = 0;
	PreparedStatement pStatement = null;
	if (this.dbConn == null)
	{
		return false;
	}

	try
	{
		// Auto-commit is turned off so the insert and the key read-back below form one transaction
		// that either commits together or is rolled back together in the catch.
		this.dbConn.setAutoCommit(false);
		if (insertSQLString == null)
		{
			insertSQLString = getInsertString();
		}
		pStatement = this.dbConn.prepareStatement(insertSQLString);

      //CONTENTFILE
		if (this.CONTENTFILE == null) {
			// ++pCnt gives each field its position in order, CONTENTFILE at 1 through ACCESSKEY at
			// 11, so the insert SQL must list its placeholders in that order; a null field is
			// bound as SQL NULL of its column type.
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, CONTENTFILE);
		}

      //SUBJECT
		if (this.SUBJECT == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SUBJECT);
		}

      //DESCRIPTION
		if (this.DESCRIPTION == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, DESCRIPTION);
		}

      //KEYWORD
		if (this.KEYWORD == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, KEYWORD);
		}

      //CATID
		if (this.CATID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, CATID);
		}

      //SHORTNAME
		if (this.SHORTNAME == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SHORTNAME);
		}

      //SITENAME
		if (this.SITENAME == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SITENAME);
		}

      //CREATEDON
		if (this.CREATEDON == null) {
			pStatement.setNull(++pCnt, Types.TIMESTAMP);
		} else {
			pStatement.setTimestamp(++pCnt, CREATEDON);
		}

      //LASTMODIFIED
		if (this.LASTMODIFIED == null) {
			pStatement.setNull(++pCnt, Types.TIMESTAMP);
		} else {
			pStatement.setTimestamp(++pCnt, LASTMODIFIED);
		}

      //PARENTID
		if (this.PARENTID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, PARENTID);
		}

      //ACCESSKEY
		if (this.ACCESSKEY == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, ACCESSKEY);
		}

		pStatement.executeUpdate();
		// Closed here on success; the finally block closes it again for the exception path, and
		// closing an already closed JDBC statement has no effect.
		pStatement.close();
		this.valid = true;
		this.dirty = false;

		// read back the generated ID
		String pQuery = StringDecoder.decode("");
		Statement pQueryStatement = this.dbConn.createStatement();
		ResultSet pRS = pQueryStatement.executeQuery(pQuery);
		// If no row comes back, ID keeps whatever value it had before.
		if (pRS.next()) {
			this.ID = new Integer(pRS.getInt(1));
		}
		pRS.close();
		pQueryStatement.close();

		// org_ID holds the key as stored, which post() later uses to find the row.
		this.org_ID = this.ID;
		this.dbConn.commit();
		this.dbConn.setAutoCommit(true);

	}
	catch (SQLException e)
	{
		// The insert is undone and auto-commit restored before the original exception propagates;
		// the connection itself stays open.
		this.dbConn.rollback();
		this.dbConn.setAutoCommit(true);
		throw e;
	}
	finally
	{
		try
		{
			if (pStatement != null)
			{
				pStatement.close();
			}
		}
		catch (SQLException e)
		{}
	}
	return true;
}

/**
 * Returns true only when a row matches pPK; with no match the object is still marked valid and
 * clean, but its fields keep their old values and false is returned.
 */
public boolean fetchByPk(Integer pPK) throws SQLException {
	if (this.readOnly) return false;
	int pCnt = 0;

	PreparedStatement pStatement = null;
	ResultSet pRS = null;

	boolean pRet = false;

	if (this.dbConn == null)
	{
		return false;
	}

	if (selectSQLString == null)
	{
		selectSQLString = getSelectString();
	}

	try
	{
		pStatement = this.dbConn.prepareStatement(selectSQLString);

		//ID
		if (pPK == null) {
			// A null key is bound as SQL NULL; this is the only parameter bound for the select
			// text.
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, pPK.intValue());
		}

		pRS = pStatement.executeQuery();

		// Only the first row of the result is used.
		if (pRS.next()) {
			fillFromResultSet(pRS);
			pRet = true;
		}
	}
	catch (SQLException pEx)
	{
		// The flags are reset and the exception rethrown, so the assignments after the finally
		// block are not reached.
		this.valid = false;
		this.dirty = false;
		throw pEx;
	}
	finally
	{
		try
		{
			if (pRS != null) pRS.close();
			if (pStatement != null) pStatement.close();
		}
		catch (SQLException pEx2) {}
	}
	this.valid = true;
	this.dirty = false;
	return pRet;

}

/**
 * Runs under whatever auto-commit mode the connection has, and the update count is ignored, so
 * true comes back even when no row matched.
 */
public boolean post() throws SQLException {
	if (this.readOnly) return false;
	int pCnt = 0;
	PreparedStatement pStatement = null;
	if (this.dbConn == null)
	{
		return false;
	}

	if (updateSQLString == null)
	{
		updateSQLString = getUpdateString();
	}

	try
	{
		pStatement = this.dbConn.prepareStatement(updateSQLString);

      //CONTENTFILE
		if (this.CONTENTFILE == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, CONTENTFILE);
		}

      //SUBJECT
		if (this.SUBJECT == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SUBJECT);
		}

      //DESCRIPTION
		if (this.DESCRIPTION == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, DESCRIPTION);
		}

      //KEYWORD
		if (this.KEYWORD == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, KEYWORD);
		}

      //CATID
		if (this.CATID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, CATID);
		}

      //SHORTNAME
		if (this.SHORTNAME == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SHORTNAME);
		}

      //SITENAME
		if (this.SITENAME == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, SITENAME);
		}

      //CREATEDON
		if (this.CREATEDON == null) {
			pStatement.setNull(++pCnt, Types.TIMESTAMP);
		} else {
			pStatement.setTimestamp(++pCnt, CREATEDON);
		}

      //LASTMODIFIED
		if (this.LASTMODIFIED == null) {
			pStatement.setNull(++pCnt, Types.TIMESTAMP);
		} else {
			pStatement.setTimestamp(++pCnt, LASTMODIFIED);
		}

      //PARENTID
		if (this.PARENTID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, PARENTID);
		}

      //ACCESSKEY
		if (this.ACCESSKEY == null) {
			pStatement.setNull(++pCnt, Types.VARCHAR);
		} else {
			pStatement.setString(++pCnt, ACCESSKEY);
		}

		//ID
		if (this.ID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, this.org_ID.intValue());
		}

		pStatement.executeUpdate();
		pStatement.close();
	}
	catch (SQLException e)
	{
		throw e;
	}
	finally
	{
		try
		{
			if (pStatement != null)
			{
				pStatement.close();
			}
		}
		catch (SQLException e)
		{}
	}

	// After the update the current ID becomes the key later calls will target.
	this.org_ID = this.ID;
	this.valid = true;
	this.dirty = false;

	return true;
}

/**
 * Removes the row whose key equals ID and clears valid; the fields and dirty keep their values,
 * and true is returned whether or not a row existed.
 */
public boolean delete() throws SQLException {
	if (this.readOnly) return false;
	int pCnt = 0;

	PreparedStatement pStatement = null;

	if (this.dbConn == null)
	{
		return false;
	}

	if (deleteSQLString == null)
	{
		deleteSQLString = getDeleteString();
	}

	try
	{
		pStatement = this.dbConn.prepareStatement(deleteSQLString);
		//ID

		if (this.ID == null) {
			pStatement.setNull(++pCnt, Types.INTEGER);
		} else {
			pStatement.setInt(++pCnt, ID);
		}

		pStatement.executeUpdate();
		pStatement.close();
		this.valid = false;

	}
	catch (SQLException e)
	{
		throw e;
	}
	finally
	{
		try
		{
			if (pStatement != null)
			{
				pStatement.close();
			}
		}
		catch (SQLException e)
		{}
	}
	return true;
}

//methods

public void fillFromResultSet(ResultSet pRS)  throws SQLException {

	// Column names come from StringDecoder; getInt returns 0 for a SQL NULL, so ID, CATID and
	// PARENTID are never null after a fill, while getString and getTimestamp give null.
	this.ID = new Integer(pRS.getInt(StringDecoder.decode("")));
	// Resetting org_ID makes the fetched key the one post() will target.
	this.org_ID = this.ID;

	this.CONTENTFILE = pRS.getString(StringDecoder.decode(""));
	this.SUBJECT = pRS.getString(StringDecoder.decode(""));
	this.DESCRIPTION = pRS.getString(StringDecoder.decode(""));
	this.KEYWORD = pRS.getString(StringDecoder.decode(""));
	this.CATID = new Integer(pRS.getInt(StringDecoder.decode("")));
	this.SHORTNAME = pRS.getString(StringDecoder.decode(""));
	this.SITENAME = pRS.getString(StringDecoder.decode(""));
	this.CREATEDON = pRS.getTimestamp(StringDecoder.decode(""));
	this.LASTMODIFIED = pRS.getTimestamp(StringDecoder.decode(""));
	this.PARENTID = new Integer(pRS.getInt(StringDecoder.decode("")));
	this.ACCESSKEY = pRS.getString(StringDecoder.decode(""));
}

/**
 * Joins three decoded pieces into the select text; fetchByPk binds a single parameter, the key,
 * against it.
 */
protected String getSelectString() {
	String pRet;
	StringBuffer pBuf = new StringBuffer(512);

	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pRet = pBuf.toString();

	return pRet;
}

/**
 * insert() binds eleven parameters against this text, in field order from CONTENTFILE to
 * ACCESSKEY.
 */
protected String getInsertString() {
	String pRet;
	StringBuffer pBuf = new StringBuffer(512);

	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pRet = pBuf.toString();

	return pRet;
}

/**
 * delete() binds one parameter, the key, against this text.
 */
protected String getDeleteString() {
	String pRet;
	StringBuffer pBuf = new StringBuffer(512);

	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pRet = pBuf.toString();

	return pRet;
}

/**
 * post() binds twelve parameters against this text: the eleven fields in insert order, then the
 * key.
 */
protected String getUpdateString() {
	String pRet;
	StringBuffer pBuf = new StringBuffer(512);

	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pBuf.append(StringDecoder.decode(""));
	pRet = pBuf.toString();

	return pRet;
}
}
