/*
 * Wraps JDBC calls on a connection supplied by the caller, which is never closed here. Two
 * overloads run stored procedures from decoded call strings, with bound string parameters. Another
 * method reads the first column of a decoded query. A last one exports every table through a
 * system procedure.
 */
package com.velronia.sradef.procedures;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ProcedureCalls {

	/*
	 * Calls a stored procedure with the given name as its only parameter.
	 */
	public void callProcedure(Connection conn, String procedureName)throws SQLException{
		String sql = StringDecoder.decode("");
		CallableStatement cs = conn.prepareCall(sql);
		cs.setString(1, procedureName);
		cs.execute();
		cs.close();
	}
	
	public List<String> listNames(Connection conn)throws SQLException{
		List<String> l = new ArrayList<String>();
		String sql = StringDecoder.decode("");
		Statement st = conn.createStatement();
		// Collects column 1 of every row in result order; an empty result gives an empty list.
		for(ResultSet rs = st.executeQuery(sql); rs.next();){
			l.add(rs.getString(1));
		}
		return l;
	}
	
	public  void callProcedure(Connection connection, String sql, String username)throws SQLException{
		String s = StringDecoder.decode("");
		CallableStatement cs = connection.prepareCall(s);
		cs.setString(1, sql);
		cs.setString(2, username);
		// The third parameter is always passed as short 0.
		cs.setShort(3, (short)0);
		cs.execute();
		cs.close();
	}

	/*
	 * Exports every table of the connection's database into the folder, one file per table, named after the table.
	 */
	public void exportToFolder(Connection connection, String folder) throws SQLException {
		// Null catalog, schema and name patterns select every object of type TABLE that the
		// metadata reports, across all schemas.
		ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
		try {
			while (tables.next()) {
				String table = tables.getString("TABLE_NAME");
				// Derby's SYSCS_EXPORT_TABLE system procedure; the three NULLs leave its column
				// delimiter, character delimiter and codeset at their defaults.
				CallableStatement cs = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?, ?, ?, NULL, NULL, NULL)");
				cs.setString(1, tables.getString("TABLE_SCHEM"));
				cs.setString(2, table);
				// The file is the bare table name under folder; for example, folder /tmp/out and
				// table ORDERS give /tmp/out/ORDERS.
				cs.setString(3, new File(folder, table).getAbsolutePath());
				cs.execute();
				cs.close();
			}
		} finally {
			// The tables result set is closed even when an export fails, and the SQLException then
			// propagates to the caller.
			tables.close();
		}
	}

}
