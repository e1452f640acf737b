package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A site administrator row with the business rules on top of DaoSITEADMIN, and the
 * administrator's editor preference.
 */
public class ExSITEADMIN extends DaoSITEADMIN
{
	private ExADMINPREF preferences;

	public ExSITEADMIN()
	{
		super();
	}

	public ExSITEADMIN(Connection dbConn)
	{
		super(dbConn);
	}

	/**
	 * Inserts this administrator; LOGIN cannot be null and CREATEDON defaults to now.
	 */
	@Override
	public boolean insert()
	{
		if (LOGIN == null)
			return false;
		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());
		try
		{
			return super.insert();
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Loads the administrator with the given login and password that belongs to the given
	 * site or to no site at all, and its editor preference.
	 *
	 * @return true if such an administrator was found
	 */
	public boolean fetchByLoginID(String login, String password, String siteName)
	{
		if (readOnly || dbConn == null || login == null || password == null)
			return false;
		try
		{
			PreparedStatement ps = dbConn.prepareStatement(
					"SELECT * FROM SITEADMIN WHERE LOWER(LOGIN) = ? AND PASSWORD = ? AND (SITENAME = ? OR SITENAME IS NULL)");
			ps.setString(1, login.trim().toLowerCase());
			ps.setString(2, password);
			ps.setString(3, siteName == null ? "" : siteName);
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			if (found)
				fillFromResultSet(rs);
			rs.close();
			ps.close();
			if (found)
				loadPreferences();
			return found;
		} catch (SQLException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}

	private void loadPreferences() throws SQLException
	{
		preferences = new ExADMINPREF(dbConn);
		PreparedStatement ps = dbConn.prepareStatement("SELECT * FROM ADMINPREF WHERE SAID = ? AND PNAME = ?");
		ps.setInt(1, SAID.intValue());
		ps.setString(2, ExADMINPREF.USE_FORMATTED_EDITOR);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
		{
			preferences.fillFromResultSet(rs);
			preferences.setFromDB(true);
		}
		rs.close();
		ps.close();
		preferences.setReadOnly();
	}

	public ExADMINPREF getPreferences()
	{
		return preferences;
	}

	/**
	 * Set the DB connection to null and the read-only flag to true, so the row can be kept in a session
	 */
	public void setReadOnly()
	{
		dbConn = null;
		readOnly = true;
	}
}
