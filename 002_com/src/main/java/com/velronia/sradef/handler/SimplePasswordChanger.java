package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.PasswordValidator;

import java.io.IOException;

import unnamed.M;

public class SimplePasswordChanger extends RequestHelper {
	
	@Override
	public boolean handle () {

		String userName = null;
		String oldPassword = request.getParameter(M.B(""));
		String newPassword = request.getParameter(M.B(""));
		String confirmPassword = request.getParameter(M.B(""));

		// Look up for existing user name
   		userName = worker.getUserName();

    	// The form does not have any data in it; just show the initial screen
    	if (oldPassword == null && newPassword == null && confirmPassword == null) {
    		
    		// Starting to load this page
    		String uid = request.getParameter(M.B(""));
    		if (uid != null && uid.equals("")) {
    			request.setAttribute(M.B(""), M.B(""));
    		}
    		request.setAttribute(M.B(""), userName); // Set user name attribute
			dispatchToJsp(M.B(""));
    		return true;
    	}
    	
    	// User has supplied some data. Check every thing
    	if (userName == null || oldPassword == null || newPassword == null || confirmPassword == null) {
    		request.setAttribute(M.B(""), M.B(""));
    		request.setAttribute(M.B(""), userName); // Set user name attribute
			dispatchToJsp(M.B(""));
    		return true;
    	} 
    	
    	// Data looks good so far. Verify new password and confirmed password match
    	if (! newPassword.equals(confirmPassword)) {
    		request.setAttribute(M.B(""), userName); // Set user name attribute
    		request.setAttribute(M.B(""), M.B(""));
			dispatchToJsp(M.B(""));
    		return true;
    	}
    	
    	if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, oldPassword, null) < 0) {
    		request.setAttribute(M.B(""), userName); // Set user name attribute
    		request.setAttribute(M.B(""), M.B(""));
			dispatchToJsp(M.B(""));
    		return true;
    	}

    	// All looks good so far; let us now save the modified password
    	String message = null;
    	if ((message = new PasswordValidator().validate(newPassword)) != null) {
    		request.setAttribute(M.B(""), userName); // Set user name attribute
    		request.setAttribute(M.B(""), M.B("") + message);
			dispatchToJsp(M.B(""));
    		return true;
    	}
		com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(request, userName, newPassword, null);
 		com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		
		// Now that password has been changed, go back to the requested page (the one requested before the login screen)
		String reqPg = (String) request.getSession().getAttribute(M.B(""));
		if (reqPg != null) {
			try {
				response.sendRedirect(reqPg);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
				displayInternalServerError();
			} 
			request.getSession().removeAttribute(M.B(""));
		} else {
			displayError(M.B(""), M.B(""));
		}

		return true;
	}
}
