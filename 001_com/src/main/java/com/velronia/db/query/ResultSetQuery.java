package com.velronia.db.query;

import com.velronia.logging.Logger2;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is intended for query from the database. The
 * queries that return result sets can be executed here.
 * 
 */
public class ResultSetQuery {
	
	/** JDBC Connection object given at the time of construction */
	protected Connection connection;
	
	/** Statement object used to execute queries */
	protected Statement	statement;
	
	/** ResultSet object returned as the result of queries */
	protected ResultSet	resultSet;

	protected ResultSetMetaData	metaData;
		
	/** Tag used for log messages */
	private static final String queryTag = "GenericSelectQuery";

	/**
	 * Construct an object using the provided connection object
	 */
	public ResultSetQuery(Connection con) {
		connection = con;	
	}
	
	/**
	 * Close any open resources
	 */
	public void close() throws java.sql.SQLException {
		resultSet.close();
		statement.close();
	}
	
	/**
	 * Returns the next row in the resultset
	 */
	public List<String> nextRow()
	throws java.sql.SQLException {
		
		if (resultSet.next() == false)
			return null;

		List<String> row = new ArrayList<String>();
		for(int i=1,colCount=metaData.getColumnCount();i<=colCount;i++) {
			row.add (resultSet.getString(i));
		}
		return row;
	}
	
	
	/**
	 * Process a select query. Typically used for a select query. in this 
	 * method, we simply define the Statement object and execute the specified
	 * query.
	 * @param		query			SQL query to execute
	 * @exception	SQLException is thrown if the query fails.
	 */
	public void executeQuery3(String query) 
	throws java.sql.SQLException {
		statement = connection.createStatement();
		resultSet = statement.executeQuery(query);
		metaData = resultSet.getMetaData();
	}
	
	public void executePrepared(String query, List<Object> vParam)
	throws java.sql.SQLException {
	
		statement = connection.prepareStatement(query);	
		ParameterMetaData pmd = ((PreparedStatement) statement).getParameterMetaData(); 
		if(pmd.getParameterCount() != vParam.size()) {
			Logger2.log(30000, this, StringDecoder.decode("") + query);
		}
			
		for (int i=1,il=vParam.size(); i<=il; i++) {
			Object obj = vParam.get(i-1);
			String paramType = pmd.getParameterTypeName(i);
			if(obj instanceof java.sql.Timestamp) {
				((PreparedStatement) statement).setTimestamp(i, (java.sql.Timestamp) obj);
			}
			else {
				((PreparedStatement) statement).setObject(i, obj);
			}
			Logger2.log(10000, queryTag, paramType);
		
		}	
		
		resultSet = ((PreparedStatement) statement).executeQuery();
		metaData = resultSet.getMetaData();
	}
}
