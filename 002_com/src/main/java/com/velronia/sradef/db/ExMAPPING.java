/*
 * Represents one mapping record with twelve fields, such as content file, subject, category, short
 * name, site and parent. It converts the record to and from delimited text and fills in missing
 * timestamps before insert and post. It looks a record up by short name and site, and follows
 * CATID and PARENTID to the related category and parent records on the same connection. Short
 * names are lowercased both when set and when searched, and the link builders choose their form
 * from an AppConfig setting, as the category class does.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ExMAPPING extends DaoMAPPING implements Comparable<ExMAPPING> {

	public ExMAPPING(Connection conn) {
		super(conn);
	}
	
	public ExMAPPING () {
		super();
	}

	/**
	 * Twelve tokens are required. Empty CATID and PARENTID tokens become -1 and 0 rather than
	 * null, so a record inflated from a token equal to n in position 5 is flattened back with "-1"
	 * there.
	 */
	public String inflate(String rec, String delim) {
		Tokenizer tk = new Tokenizer(rec, delim, true);
		if (tk.countTokens() < 12)
			return unnamed.M.B("") + rec;
		
		String n = unnamed.M.B("");
		ID = (tk.getToken(0).equals(n) ? null : new Integer(tk.getToken(0)));
		CONTENTFILE = (tk.getToken(1).equals(n) ? null : tk.getToken(1));
		SUBJECT = (tk.getToken(2).equals(n) ? null : tk.getToken(2));
		DESCRIPTION = (tk.getToken(3).equals(n) ? null : tk.getToken(3));
		KEYWORD = (tk.getToken(4).equals(n) ? null : tk.getToken(4));
		CATID = (tk.getToken(5).equals(n) ? new Integer(-1) : new Integer(tk.getToken(5)));
		SHORTNAME = (tk.getToken(6).equals(n) ? null : tk.getToken(6));
		SITENAME = (tk.getToken(7).equals(n) ? null : tk.getToken(7));
		CREATEDON = (tk.getToken(8).equals(n) ? null : new Timestamp(FileUtil2.parseDateToMillis(tk.getToken(8))));
		LASTMODIFIED = (tk.getToken(9).equals(n) ? null : new Timestamp(FileUtil2.parseDateToMillis(tk.getToken(9))));
		PARENTID = (tk.getToken(10).equals(n) ? new Integer(0) : new Integer(tk.getToken(10)));
		ACCESSKEY = (tk.getToken(11).equals(n) ? null : tk.getToken(11));
		
		return null;
	}
	
	/**
	 * The field order matches inflate's token positions.
	 */
	public String flattenRecord(String delim) {
		StringBuffer buffer = new StringBuffer();
		
		String n = unnamed.M.B("");
		buffer.append(ID==null ? n : ID.toString()).append(delim);
		buffer.append(CONTENTFILE==null ? n : CONTENTFILE).append(delim);
		buffer.append(SUBJECT==null ? n : SUBJECT).append(delim);
		buffer.append(DESCRIPTION==null ? n : DESCRIPTION).append(delim);
		buffer.append(KEYWORD==null ? n : KEYWORD.toString()).append(delim);
		buffer.append(CATID==null ? n : CATID.toString()).append(delim);
		buffer.append(SHORTNAME==null ? n : SHORTNAME).append(delim);
		buffer.append(SITENAME==null ? n : SITENAME).append(delim);
		buffer.append(CREATEDON==null ? n : CREATEDON.toString()).append(delim);
		buffer.append(LASTMODIFIED==null ? n : LASTMODIFIED.toString()).append(delim);
		buffer.append(PARENTID==null ? n : PARENTID.toString()).append(delim);
		buffer.append(ACCESSKEY==null ? n : ACCESSKEY).append(delim);
		
		return buffer.toString();
	}
	
	/**
	 * Both timestamps are set to the current time only when they are null. An SQLException from
	 * the parent insert is logged and turned into false.
	 */
	@Override
	public boolean insert() {
		if (CREATEDON == null) {
			CREATEDON = new Timestamp(System.currentTimeMillis());
		}
		if (LASTMODIFIED == null) {
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		}
		
		try {
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}
	
	@Override
	public boolean post() throws SQLException {
		if (CREATEDON == null) {
			CREATEDON = new Timestamp(System.currentTimeMillis());
		}
		if (LASTMODIFIED == null) {
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		}
		return super.post();
	}

	@Override
	public void setSHORTNAME(String sHORTNAME) {
		if (sHORTNAME != null) {
			sHORTNAME = sHORTNAME.toLowerCase();
		}

		super.setSHORTNAME(sHORTNAME);
	}

	@Override
	public int compareTo(ExMAPPING o) {
		if (SHORTNAME == null) {
			return 0;
		}
		return o.SHORTNAME.compareTo(SHORTNAME);
	}

	/**
	 * Returns false when readOnly or when there is no connection, and rethrows SQL errors after
	 * clearing valid and dirty. A site name counts as given when its length is above zero, so
	 * blanks are not trimmed first.
	 */
	public boolean fetchByShortName(String SHORTNAME, String SITENAME) throws SQLException {
		if (readOnly)
			return false;
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query;
		boolean retVal = false;
		
		// No database connection
		if (dbConn == null) {
			return false;
		}
		
		// Set up query
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(unnamed.M.B(""));
		buffer.append(unnamed.M.B(""));
		buffer.append(unnamed.M.B(""));

		// Site
		if (SITENAME != null && SITENAME.length() > 0) {
			buffer.append(unnamed.M.B(""));
		}
		else {
			buffer.append(unnamed.M.B(""));
		}
		query = buffer.toString();
		
		// ... now run the query
		try {
			// Prepare the statement
			stmt = dbConn.prepareStatement(query);

			// Substitute the parameter value; the short name is matched in lowercase
			if (SHORTNAME == null) {
				stmt.setNull(1, java.sql.Types.VARCHAR);
			} else
				stmt.setString(1, SHORTNAME.toLowerCase());

			// Substitute the site name only when one is given
			if (SITENAME != null && SITENAME.length() > 0) {
				stmt.setString(2, SITENAME);
			}
			
			// Get results and fill this bean
			rs = stmt.executeQuery();
			if (rs.next()) {
				fillFromResultSet(rs);
				retVal = true;
			}
		} catch (SQLException e) {
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			} // This is just a cleanup error. Ignore this one
		}

		valid = true;
		dirty = false;

		// Return
		return retVal;
	}

	@Override
	public Timestamp getCREATEDON() {
		// Never returns null. A missing creation time is reported as now but is not stored.
		if (CREATEDON == null) {
			return new Timestamp(System.currentTimeMillis());
		}
		return CREATEDON;
	}

	@Override
	public Timestamp getLASTMODIFIED() {
		if (LASTMODIFIED == null) {
			// The 1000L makes the product long, so 8,640,000,000 ms fits; in int arithmetic it
			// would overflow.
			return new Timestamp(System.currentTimeMillis() - 1000L*60*60*24*100);// set it 100 days back
		}
		return LASTMODIFIED;
	}
	
	public String getLASTMODIFIEDString() {
		// This relies on getLASTMODIFIED never returning null.
		return FileUtil2.formatDateTime(getLASTMODIFIED().getTime());
	}

    public ExCATEGORY getAssociatedCategory() {
    	// Returns null both when no category matches CATID and when the lookup fails; the failure
    	// is logged.
    	ExCATEGORY xcat = new ExCATEGORY(dbConn);
    	try {
			if (xcat.fetchByPk(CATID) == true) 
				return xcat;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
    }
    
    /**
     * Returns the parent mapping. If the parentid is not a valid entry 
     * in the mapping table, then we will return null.
     */
    public ExMAPPING fetchParent() {
    	// PARENTID 0 means no parent, matching inflate's default. Null is checked first because
    	// comparing with 0 unboxes the Integer.
    	if (PARENTID == null || PARENTID == 0)
    		return null;
    	
		ExMAPPING xmap = new ExMAPPING(dbConn);

		try {
			if (xmap.fetchByPk(PARENTID) == true)
				return xmap;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}
    
	public String getTrimmedSubject() {
		// The length test uses the trimmed subject, but the cut uses the original. For example, a
		// 70-character subject with 10 trailing spaces is returned whole, while one with 70
		// visible characters is cut to 64 and given a suffix.
		if (SUBJECT == null) {
			return "";
		}
		else if (SUBJECT.trim().length() <= 64) {
			return SUBJECT;
		}
		else {
			return SUBJECT.substring(0, 64) + unnamed.M.B("");
		}
	}
	
	public String getAnchorString() {
		String key = unnamed.M.B(""); 
		if (AppConfig.getInstance().getBooleanValue(key)) {
			return unnamed.M.B("") + getSHORTNAME() + unnamed.M.B("") + getSHORTNAME() + unnamed.M.B("");
		}
		else {
			return unnamed.M.B("") + StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getSHORTNAME() + unnamed.M.B("") + getSHORTNAME() + unnamed.M.B("");
		}
	}
	
	public String getAnchorString(String LABEL, String PAR) {
		StringBuffer out = new StringBuffer(512);
		
		String key = unnamed.M.B(""); 
		// LABEL and PAR are appended exactly as given, without any escaping.
		if (AppConfig.getInstance().getBooleanValue(key)) {
			out.append(unnamed.M.B("")).append(getSHORTNAME()).append(unnamed.M.B("")).append(PAR).append(unnamed.M.B("")).append(LABEL).append(unnamed.M.B(""));
		}
		else {
			out.append(unnamed.M.B("")).append(StaticConfig.getInstance().getControllerPath()).append(unnamed.M.B("")).append(getSHORTNAME()).append("").
				append(PAR).append(unnamed.M.B("")).append(LABEL).append(unnamed.M.B(""));
		}
		return out.toString();
	}

	/** Returns the anchor href string
	 */
	public String getShortNameUrl() {
		// This builds the same URL as ExMAPCATEGORY.getAnchorHref, using the same setting and the
		// same two forms.
		String key = unnamed.M.B(""); 
		if (AppConfig.getInstance().getBooleanValue(key))
			return getSHORTNAME() + unnamed.M.B("");
		else {
			return StaticConfig.getInstance().getControllerPath() + unnamed.M.B("") + getSHORTNAME();
		}
	}

}
