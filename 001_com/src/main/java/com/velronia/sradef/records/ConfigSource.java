package com.velronia.sradef.records;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class ConfigSource extends DbRecord {
	public static final String EMPTY = "";

	@Override
	public boolean delete() throws SQLException {

		// Delete all associated elements
		String selectSql = StringDecoder.decode("")+id.intValue();
		Statement stmt = connection.createStatement();
		stmt.executeUpdate(selectSql);
		stmt.close();

		return super.delete();
	}

	/**
	 * This routine builds a string formed by joining child elements with
	 * delimiter.
	 */
	public String joinNames(String delimiter) {
		StringBuffer names = new StringBuffer();
		Tokenizer tokens = new Tokenizer(this.childIds, StringDecoder.decode(""));
		for (int i = 1; i < tokens.countTokens(); i++) {
			ConfigSource contact = new ConfigSource(connection);
			try {
				if (contact.findById(new Integer(tokens.nextToken(i)))) {
					if (names.length() > 0)
						names.append(delimiter);
					names.append(contact.getValue());
				}
			} catch (SQLException e) {
				LoggingFW.logError(40000, this, e.getMessage(), e);
			}
		}
		if (names.length() > 0)
			names.append(delimiter);
		names.append(this.getValue());
		return names.toString();
	}

	/**
	 * Constructor without a connection
	 */
	public ConfigSource() {
	}

	/**
	 * Parses the string and extracts data elements from it.
	 */
	public String parseConfig(String config, String delimiter) {
		Tokenizer tok = new Tokenizer(config, delimiter, true);
		if (tok.countTokens() < 5)
			return StringDecoder.decode("")+config;

		String empty = StringDecoder.decode("");

		// Get ID
		String val = tok.nextToken(0);
		id = (val.equals(empty)) ? null : new Integer(val);

		// Get Parent ID or group ID
		val = tok.nextToken(1);
		parentId = (val.equals(empty)) ? new Integer(-1) : new Integer(val);

		// Get Deleted ID
		deletedId = (tok.nextToken(2).equals(empty)) ? null : tok.nextToken(2);

		// Get child ids
		childIds = (tok.nextToken(3).equals(empty)) ? null : tok.nextToken(3);

		// Get Watch
		watch = (tok.nextToken(4).equals(empty)) ? null : tok.nextToken(4);

		return null;
	}

	/*
	 * Constructor
	 */
	public ConfigSource(Connection c) {
		super(c);
	}

	/*
	 * Detaches this record from its connection
	 */
	public void detach() {
		connection = null;
		detached = true;
	}

	/**
	 * Returns this record as a delimited string
	 */
	public String toDelimited(String delimiter) {
		StringBuffer buff = new StringBuffer();
		String empty =StringDecoder.decode("");

		// Get ID
		buff.append((id == null) ? empty : id.toString());
		buff.append(delimiter);

		// Get Parent ID
		buff.append((parentId == null) ? empty : parentId.toString());
		buff.append(delimiter);

		buff.append((deletedId == null) ? empty : deletedId.toString());
		buff.append(delimiter);

		// Get child ids
		buff.append((childIds == null) ? empty : childIds);
		buff.append(delimiter);

		// Get Watch
		buff.append((watch == null) ? empty : watch.toString());
		buff.append(delimiter);

		return buff.toString();
	}

	/**
	 * Find a record by its name
	 * 
	 */
	public boolean findByName(String searchKey, String selectSql)
			throws SQLException {

		// This is the object which represents the statement
		PreparedStatement pstmt = null;

		// This is the object which holds the record
		ResultSet rs = null;

		// Set this, if a matching record is found
		boolean found = false;

		// Detached records cannot search
		if (detached)
			return false;

		// Where is this data to be read from?
		if (connection == null)
			return false;
		try {
			// Build the query; the site name, when given, is a parameter of it
			String siteName = selectSql;
			boolean bySite = siteName != null && siteName.trim().length() > 0;
			selectSql = new StringBuilder(StringDecoder.decode("")).append(
					bySite ? StringDecoder.decode("") : PageProcessor.wrapIfNotBlank(selectSql)).toString();

			// Prepare the statement and set the parameter values
			pstmt = connection.prepareStatement(selectSql);

			if (searchKey == null)
				pstmt.setNull(1, Types.VARCHAR);
			else
				pstmt.setString(1, searchKey.toLowerCase());
			if (bySite)
				pstmt.setString(2, siteName);

			// Execute the statement
			rs = pstmt.executeQuery();

			// Fetch and exit, after the first record
			if (rs.next()) {
				populate(rs);
				found = true;
			}
		} catch (SQLException e) {
			saved = false;
			modified = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e2) {
			}
		}
		saved = true;
		modified = false;
		return found;
	}

	/**
	 * Counts the records linked to this record's id.
	 */
	public int count() {
		int val = 0;
		KeyCounter counter = new KeyCounter(connection);
		try {
			val = counter.count(StringDecoder.decode("")+id.intValue());
		} catch (SQLException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
		}
		return val;
	}
}
