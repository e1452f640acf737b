package com.velronia.wefmanager.actions;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.license2.LicenseChecker;

public class BaseDiagnosticServlet extends BaseHandler {
	
	public static final String EMPTY_VALUE = "";

    /**
	  * Sets a request attribute for users with a permission level of at least 2.
	  */
    @Override
    public boolean process() {
        if (dispatcher.getPermissionLevel() >= 2) {
            request.setAttribute(decode(""), decode(""));
        }
        
        return true;
    }
    
    /**
     * Stores the table for display
     */
    protected void storeTable(String[][] table) {
		request.setAttribute(decode(""), table);    	
    }
    
    /**
     * Stores the string for display 
     */
    protected void storeString(String str) {
    	request.setAttribute(decode(""), str);
    }
    
    /**
     * Clear any previous status messages 
     */
    protected void clearStatus() {
    	request.setAttribute(decode(""), decode(""));
    }
    
    /**
     * Returns the message that needs to be displayed in the alert
     */
    protected String getMessage() {
        String strMsg = decode("");
        request.setAttribute("", strMsg);    	
        return strMsg;
    }    
    
    /**
     * Returns true if the license status is at least 3
     */
    protected boolean hasMinimumRecords() {
   		LicenseChecker licenseerator = new LicenseChecker();
   		if (licenseerator.getLicenseStatus(true) < 3) {
   			return false;
   		} else {
   			return true;
   		}
    }    
	
}
