/*
 * Handles password reset requests: without an email parameter it shows the form, and with one it
 * looks up the matching administrator of the current site. resetPassword builds a filter from the
 * trimmed site name, fixed text and the email with single quotes doubled. It passes that filter to
 * SiteAdminList2.fetch and takes the first row. sendPasswordEmail mails that administrator's
 * stored password to the login address. Errors end on an error page, and SQL or mail failures are
 * logged and answered with an internal server error.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList2;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class PasswordReset extends RequestHelper {

	private void resetPassword(String email) {
		
		
		String siteName = SiteManager.getInstance().getSiteName(request);
		// A missing or blank site name stops the reset before any query is built.
		if (siteName == null || siteName.trim().length() == 0) {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
			
		}
		
		SiteAdminList2 list = new SiteAdminList2(dbConnection);

		int status;
		try {
			
			// Quotes in the address are doubled so it cannot break out of the query literal
			status = list.fetch(new StringBuilder().append(SradefFileUtils.trimmedOrEmpty(siteName)).append(StringDecoder.decode("")).append(email.replace("'", "''")).append("").toString());
			
			// A fetch status of 0 is treated as "no such administrator"; when several rows match,
			// only the first is used.
			if (status == 0) {
				
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
				
			}

			ExSITEADMIN admin = list.getFirst();		

			// sendPasswordEmail shows its own result page and handles mail errors itself, so
			// nothing follows it here.
			sendPasswordEmail(siteName, admin);
			
		} catch (SQLException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
			
		}
		
	}


	@Override
	public boolean handle() {
	
		String email = request.getParameter("");
		
		if (email == null || email.length() == 0) {
			
			showResetForm();
		
		} else {
			
			resetPassword(email);
			
		}
		
		return true;
		
	}


	private void showResetForm() {

		dispatchToJsp(StringDecoder.decode(""));
		
	}


	private void sendPasswordEmail(String siteName, ExSITEADMIN admin) {
		
		String subject = StringDecoder.decode("");
		
		// The body is fixed text followed by the administrator's stored password.
		String message = StringDecoder.decode("")
			+ admin.getPASSWORD(); 

		
		MailUtil mgr = getMailer();
		mgr.setFrom(StringDecoder.decode(""));
		mgr.setSenderName(StringDecoder.decode(""));
		
		
		try {
			
			// The login value is used as the recipient address.
			mgr.sendMessage(admin.getLOGIN(), "", "", subject, message, false, null);
			// displayError is also used to show the confirmation page, which includes the login
			// the mail went to.
			displayError(StringDecoder.decode(""), StringDecoder.decode("") + admin.getLOGIN() + StringDecoder.decode("")); //$NON-NLS-2$
			
		} catch (VelroniaException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			
		}
		
	}

}
