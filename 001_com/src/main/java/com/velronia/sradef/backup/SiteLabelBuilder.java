package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.records.PageRecord;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;

/** The class builds a label for the specified page
 * where the label is built from the titles of the page's parents  
*/
public class SiteLabelBuilder {

	/**
	 * Given the ID of a page, this method builds a label by traversing the page
	 * hierarchy upwards. The ID has to be numeric  
	 * 
	 * @param pageID
	 * @return
	 */
	public String buildLabel(String pageID){
		if(!FileUtil2.isNumeric(pageID)){ return ""; }
		Connection conn;
		try{
			conn = ConnectionPool.getInstance().getConnection();
		}catch (SQLException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
			return ""; 
		}
		try{
			return buildLabelFromDb(conn, Integer.parseInt(pageID));
		}catch(Exception e){
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}finally{
			ConnectionPool.getInstance().releaseConnection(conn);
		}
		return ""; 
	}
	private String buildLabelFromDb(Connection conn, int pageID) throws SQLException{
		PageRecord directory = new PageRecord(conn);
		String label = ""; // The current version of the label built so far
		if(!directory.loadById(new Integer(pageID))){
			return label; // Page not found
		}
		PageRecord previous = directory.getParent();
		for(int i = 0; i < 10; i++){
			// At most 10 levels are traversed
			if(previous == null){
				return label;
			}
			
			label = new StringBuilder(StringDecoder.decode("")
					).append(previous.getName()).append(StringDecoder.decode("")
					).append(formatTitle(previous.getTitle())).append(StringDecoder.decode("")
					).append(label).toString();
			previous = previous.getParent();
			if(previous != null){
				label = new StringBuilder(StringDecoder.decode("")).append(label).toString();
			}
		}
		return label;
	}
	
	private String formatTitle(String title){
		if(title == null) return ""; 
		int delimeterLocation = title.indexOf('-');
		if(delimeterLocation == -1){
			delimeterLocation = title.indexOf(':');
		}
		if(delimeterLocation >= 0){
			return title.substring(0, delimeterLocation-1).trim();
		}else{
			Tokenizer tokenizer = new Tokenizer(title, StringDecoder.decode(""));
			if(tokenizer.countTokens() > 1){
				return tokenizer.tokenAt(0) + StringDecoder.decode("") + tokenizer.tokenAt(1);
			}else{
				return title.trim();
			}
		}
	}	
}
