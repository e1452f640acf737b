package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList2;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * <p>Allows the end-user (the owner of the site) to manage users.</p>
 */

public class ManageSiteUser extends RequestHelper {


	private void deleteSiteAdmin() {
		String aid = request.getParameter(StringDecoder.decode(""));

		String selectedSite = SiteManager.getInstance().getSiteName(request);

        try {
            ExSITEADMIN er = new ExSITEADMIN (dbConnection);

    		//
    		// Delete only if the AID is valid and this user belongs to the current site
    		//
            if (er.fetchByPk(new Integer(aid)) && (er.getSITENAME() == null ? "" : er.getSITENAME()).equalsIgnoreCase(selectedSite)) {
	       		er.delete();
            }

        } catch (NumberFormatException e) {
        	displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        	return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;

		}  
		showUserList();

	}
	
	
	
	/**
	 * <p>Save or insert the details of a user.</p>
	 */
	private void saveSiteAdmin() {
		//
		// Extract the parameters
		//
		String userName = request.getParameter("uid");
		String password = request.getParameter("");
		
		boolean isSysAdmin = request.getParameter(StringDecoder.decode("")) != null;
		
		String id = request.getParameter(StringDecoder.decode(""));
		
		//
		// Calculate the access level bits
		//
    	int accessLevel = 2;	// Always required
		if (isSysAdmin) {		// Superuser
			accessLevel |= 4;
		}
		//
		// Validation
		//
		StringBuffer error = new StringBuffer();
		if (userName == null || userName.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		// userName must be a valid email address
		if (userName != null && !MailUtil.isValidEmail(userName)) {
			error.append(StringDecoder.decode(""));
		}
		
		if (password == null || password.trim().length() == 0) {
			error.append(StringDecoder.decode(""));
		}
		
		if (error.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), error);
			showUserForm();
			return;
		}
		
		//
		// Save
		//
        ExSITEADMIN er = new ExSITEADMIN (dbConnection);
		String selectedSite = SiteManager.getInstance().getSiteName(request);

		// Insert
    	if (id == null || id.trim().length() == 0) {
    		//
    		// Set the current site as the site. If blank, it will be set to null anyway.
    		//
    		er.setACCESSLEVEL(accessLevel);
    		er.setCREATEDON(new Timestamp(System.currentTimeMillis()));
    		er.setLOGIN(userName);
    		er.setPASSWORD(password);
    		er.setSITENAME(selectedSite.trim().length() == 0 ? null : selectedSite);
	    	er.insert();

    	// Save
    	} else {
	        try {
	        	
        		//
        		// Update only if the ID is valid and this user belongs to the current site
        		//
	            if (er.fetchByPk(new Integer(id)) && (er.getSITENAME() == null ? "" : er.getSITENAME()).equalsIgnoreCase(selectedSite)) {
	        		er.setACCESSLEVEL(accessLevel);
	        		er.setLOGIN(userName);
	        		er.setPASSWORD(password);
		       		er.post();
	            }

	        } catch (NumberFormatException e) {
	        	displayError(StringDecoder.decode(""), StringDecoder.decode(""));
	        	return;
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
				return;

			} 
    	}
    	
    	//
    	// Forward to the list
    	//
    	showUserList();
	}

	/**
	 * <p>Shows the form for inputting the details of a user.</p>
	 */
	private void showUserForm() {
		//
		// This method is also called on validation errors in saveSiteAdmin
		//
		// Forward the form request parameter to the JSP
		//
		forwardParams(request, response);
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * <p>Shows the list of users.</p>
	 */
	private void showUserList() {
		String selectedSite = SiteManager.getInstance().getSiteName(request);
		
		SiteAdminList2 ul = new SiteAdminList2(dbConnection);
		try {
			ul.load(SradefFileUtils.trimmedOrEmpty(selectedSite));
			ul.fetch();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		request.setAttribute(StringDecoder.decode(""), ul);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * <p>Shows details of an user.</p>
	 */
	private void showUserDetails() {
		String aid = request.getParameter(StringDecoder.decode(""));

        ExSITEADMIN ur = new ExSITEADMIN (dbConnection);
        
		String selectedSite = SiteManager.getInstance().getSiteName(request);

        try {
            
            if (!ur.fetchByPk(new Integer(aid)))
            	return;	

    		//
    		// If the record is not global, double check that this user belongs to the current site
    		//
    		if (ur.getSITENAME() != null && !ur.getSITENAME().equals(selectedSite)) {
    			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
    			LoggingFW.log(40000, this, StringDecoder.decode("") + selectedSite + StringDecoder.decode("") + aid);
    			return;
    		}

    		int accessLevel = ur.getACCESSLEVEL();

        	request.setAttribute("uid", ur.getLOGIN());
        	request.setAttribute("", ur.getPASSWORD());
        	request.setAttribute(StringDecoder.decode(""), (accessLevel & 4) > 0? StringDecoder.decode("") : "");
        	request.setAttribute(StringDecoder.decode(""), aid);
        	
        	dispatchToJsp(StringDecoder.decode(""));
        	
        } catch (NumberFormatException e) {
        	displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        	return;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		} 

	}

	@Override
	public boolean handle() {
		// Determine the action
		String action = request.getParameter(StringDecoder.decode(""));
		if (action == null || action.trim().length() == 0) {
			showUserList();
		}
		else if (action.equals(StringDecoder.decode(""))) saveSiteAdmin();

		else if (action.endsWith(StringDecoder.decode(""))) showUserForm();

		else if (action.endsWith(StringDecoder.decode(""))) showUserDetails();
		else if (action.endsWith(StringDecoder.decode(""))) askDeleteConfirmation();
		else if (action.endsWith(StringDecoder.decode(""))) deleteSiteAdmin();
			
		
		return false;

	}
	
	private void askDeleteConfirmation() {
		String aid = request.getParameter(StringDecoder.decode(""));
		String yesLink = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + aid;
		String noLink = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("");
		
		askQuestion(StringDecoder.decode(""), yesLink, noLink);
		
	}
	
}
