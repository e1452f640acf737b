/*
 * Builds a search statement from an hour count and optional lowercased filters, then runs it
 * through the inherited executeQuery2.
 */
package com.velronia.wefmanager.db;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class SearchQuery extends RecordSet {


	public SearchQuery(Connection con) {		
		super(con);
	}
	
    /**
     * filter must not be null. Without '*' it is only prefixed; otherwise each '*' becomes '%'
     * before the prefix is added, so "app*log" becomes "app%log".
     */
    protected String toLikePattern(String filter) {    	
	    if (filter.indexOf('*') == -1){		
			filter = StringDecoder.decode("") + filter; //$NON-NLS-1$
		} else {
			filter = filter.replace('*', '%');				
			filter = StringDecoder.decode("") + filter; //$NON-NLS-1$
		}
    	return filter;    		
    }
    
    /**
     * When adding arguments to this method, ALWAYS allow for null arguments.
     */
	public int search(int hours, String datasourceName, String source) throws SQLException{
		// The hour count always opens the text. Each non-null filter adds a fragment, lowercased
		// and with every single quote doubled, so "O'Brien" becomes "o''brien", the form SQL uses
		// for a quote inside a string literal.
		String randomAppender = StringDecoder.decode("") + hours; //$NON-NLS-1$
		
		if (datasourceName != null){
			randomAppender += StringDecoder.decode("") + datasourceName.toLowerCase().replace("'", "''") + "";   	    		 //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (source != null){
			randomAppender += StringDecoder.decode("") + source.toLowerCase().replace("'", "''") + "";   	    //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return this.executeQuery2 (	
	    		randomAppender +
	    		StringDecoder.decode("") //$NON-NLS-1$
	    		); 	
	}	
}
