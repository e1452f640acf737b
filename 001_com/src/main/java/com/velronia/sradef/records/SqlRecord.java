package com.velronia.sradef.records;

import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;
import com.velronia.sradef.backup.PageProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class SqlRecord extends BaseRecord {

	/**
	 * Loads the record matching the given key and category into this object.
	 * @return true if a matching row was found
	 */
	public boolean recordExists(String rk, String sql, String cat){
		if(readOnly){
			return false;
		}
		ResultSet rs = null;
		PreparedStatement ps = null;
		String siteName = sql;
		boolean bySite = siteName != null && siteName.trim().length() > 0;
		sql  = StringDecoder.decode("") + (bySite ? StringDecoder.decode("") : PageProcessor.wrapIfNotBlank(sql));
		boolean rc = false;
		if (connection == null) {
			return false;
		}
		try {
			ps = connection.prepareStatement(sql);
			if (rk == null) {
				ps.setNull(1, java.sql.Types.VARCHAR);
			} else {
				ps.setString(1, rk);
			}
			if (cat == null) {
				ps.setNull(2, java.sql.Types.VARCHAR);
			} else {
				ps.setString(2, cat);
			}
			if (bySite) {
				ps.setString(3, siteName);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				populateFrom(rs);
				rc = true;
			}
		} catch (SQLException e) {
			loaded = false;
			modified = false;
			Logger2.logError(40000, this, e.getMessage(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}
		loaded = true;
		modified = false;
		return rc;

	}

	public String serialize(String delim) {
		StringBuffer buf = new StringBuffer();
		String empty = StringDecoder.decode("");
		buf.append(code == null ? empty : code.toString()).append(delim);
		buf.append(label == null ? empty : label).append(delim);
		buf.append(hint == null ? empty : hint).append(delim);
		buf.append(caption == null ? empty : caption).append(delim);
		buf.append(width == null ? empty : width.toString()).append(delim);
		return buf.toString();
	}


	/**
	 * Parses the field values from a delimited string.
	 * If there are less than 5 tokens, return an error message in
	 * the return value. Otherwise, return null.
	 * @param s the string from where to parse the field values
	 * @param delim the delimiter used to split the values
	 * @return an error message to indicate failure, null if ok.
	 */
	public String parseFields(String s, String delim){
		Tokenizer t = new Tokenizer(s,delim , true);
		if ( t.getTokenCount() < 5){
			return StringDecoder.decode("") + s;
		}
		String blank = StringDecoder.decode("");

		code = t.getToken(0).equals(blank)? null: new Integer(t.getToken(0));
		label = t.getToken(1).equals(blank)? null: t.getToken(1);
		hint = t.getToken(2).equals(blank)? null: t.getToken(2);
		caption = t.getToken(3).equals(blank)? null: t.getToken(3);
		width = t.getToken(4).equals(blank)? null: t.getToken(4);
		return null;
	}

	
	public SqlRecord(Connection conn){
		super(conn);
	}
	
	public SqlRecord(){
		super();
	}
}
