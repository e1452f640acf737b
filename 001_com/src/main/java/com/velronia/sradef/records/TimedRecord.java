package com.velronia.sradef.records;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * A <Code>RecordStore</CODE> extension that contains a <Code>timestamp</CODE> field
 * and can be loaded using a (key, value) pair.
 */
public class TimedRecord extends RecordStore  {

	
	
	/**
	 * Constructor with database connection
	 * @param connection The active database connection object
	 */
	public TimedRecord(Connection connection) {
		super(connection);
	}
	
	/**
	 * Empty contructor - no database connection
	 */
	public TimedRecord() {
		super();
	}

	
	/**
	 * Load a RecordStore using a "key/value" pair.
	 * @param keyName The name of the CODE field to load the data for - if <Code>null</Code> or empty then ignore
	 * this field, otherwise use this field
	 * @param keyValue the value of the Code field
	 * @return a flag to indicate if a matching record was found
	 * @throws SQLException when load fails 
	 */
	public boolean loadByKey(String keyName, String keyValue) throws SQLException {
		if (this.readOnly) {
			return false; 
		}
		PreparedStatement stmt = null;
		ResultSet rslt = null;
		boolean status = false; 

		String sql = StringDecoder.decode("");
		if (keyName != null && ! keyName.isEmpty()) {
			if (!isColumnName(keyName)) {
				throw new SQLException("Invalid column name: " + keyName);
			}
			sql = sql + StringDecoder.decode("") + keyName + "";
		} else {
			sql = sql + StringDecoder.decode("");
		}

		if (this.connection == null) {
			return false; 
		}

		try {
			stmt = this.connection.prepareStatement(sql);

			if (keyValue == null) {
				stmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
				stmt.setString(1, keyValue);
			}
			rslt = stmt.executeQuery();

			if (rslt.next()) {
				populateFrom(rslt);
				status = true; 
			}
		} catch (SQLException exception) {
			this.saved = false;
			this.modified = false;
			throw exception;
		} finally {
			try {
				if (rslt != null) { 
					rslt.close();
				}
				if (stmt != null){ 
					stmt.close();
				}
			} catch (SQLException exception) {}
		}

		this.saved = true;
		this.modified = false;
		return status;
	}

	/**
	 * Check that a name is a plain SQL column identifier
	 * @param name the name to check
	 * @return true when the name consists of identifier characters only
	 */
	private static boolean isColumnName(String name) {
		char first = name.charAt(0);
		if (!Character.isLetter(first) && first != '_') {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
				return false;
			}
		}
		return true;
	}


	
	/**
	 * Save this record, setting the timestamp to the current time when it is not set
	 * @return true if the operation was successful, false otherwise
	 */
	@Override
	public boolean save() {
		try
		{
			if (this.stamp == null) {
				this.stamp = new Timestamp(System.currentTimeMillis());
			}
			return super.save();
		} catch (SQLException e) {
			LoggingFW.log (40000, this, e.getMessage(), e);
		}
		return false;
	}

	
	/**
	 * Parse text - typically a line from the file
	 * @param text The text to parse
	 * @param delimiter The deelimiter
	 * @return an error message when the text has too few fields, <code>null</code> otherwise
	 */
	public Object parse(String text, String delimiter) {
		Tokenizer token = new Tokenizer(text, delimiter);
		if (token.countTokens() < 4) {
			return StringDecoder.decode("") + text; 
		}
		
		final String 	NULL = StringDecoder.decode("");
		
		this.id   		= token.getToken(0).equals(NULL) 	? null : new Integer(token.getToken(0));
		this.name 		= token.getToken(1).equals(NULL) 	? null : token.getToken(1);
		this.value     	= token.getToken(2).equals(NULL)   ? null : token.getToken(2);
		this.stamp  	= token.getToken(3).equals(NULL) 	? null : new Timestamp(FileUtil2.parseDateToMillis(token.getToken(3)));

		return null;
	}

	
	/**
	 * Creates a delimited string representing theis record.
	 * @param delimiter the deleimiter
	 * @return the created string
	 */
	public String toDelimitedString(String delimiter) {
		StringBuffer buf = new StringBuffer();
		final String 	NULL = StringDecoder.decode("");

		buf.append(this.id   == null ? NULL : this.id.toString()).append(delimiter);
		buf.append(this.name == null ? NULL : this.name).append(delimiter);
		buf.append(this.value == null ? NULL : this.value).append(delimiter);
		buf.append(this.stamp == null ? NULL : this.stamp.toString()).append(delimiter);

		return buf.toString();

	}
}
