package com.velronia.sradef.procedures;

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
		cs.setShort(3, (short)0);
		cs.execute();
		cs.close();
	}

}
