/*
 * A servlet handler for product registration, chosen by an action request parameter. One path
 * validates the form fields and sends them to a remote registration address. Another checks a
 * manually entered key against LicenseChecker, using the current user count. With no matching
 * action, the form is shown. On success, both paths store the company and a key or reply value in
 * Settings, save and reload LicenseLimits, then forward to "config". Most failures lead to the
 * manual registration page or back to the form with messages.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.EncodedStrings;

public class ManualRegistrationPage extends BaseHandler {

	private String manualPage = "RegistrationManual.jsp";
	private String registerPage = "Register.jsp";
	
	/**
	 * Used both as the request parameter name and as the Settings key, so renaming it changes
	 * both.
	 */
	private String companyKey = "company";
	private String emailKey = "";
	
	public ManualRegistrationPage() {
		super();
	}

	
	@Override
	public boolean execute() {

		//
		// Which page is being requested?
		String action = request.getParameter(EncodedStrings.decode(""));
		if (action != null && action.equals("")) {
			validateRegistration();
		} else if (action != null && action.equals(EncodedStrings.decode(""))) {
			processRegistration();
		} else {
			showRegisterForm();
		}
		// Returns false on every branch, whatever the outcome of the chosen path.
		return false;
	}



	//================================================================================
	//
	// Support functions
	//
	//================================================================================

	private void forwardToManual() {
		redirectTo(manualPage);
	}


	private void processRegistration() {

		String key = request.getParameter(companyKey);
		String email = request.getParameter(emailKey);

		// The current user count is passed to checkKey; any result of 1 or more counts as a valid
		// key.
		int count = new LicenseManager().getUserCount();
		
		if (new LicenseChecker().checkKey(email, key, count) >= 1) {
			//
			// Save the key and the email in the registry
			try {
				// The values are only persisted by save(), and LicenseLimits reloads afterwards so
				// it reads the newly saved settings.
				Settings.getInstance().setOrDefine(companyKey, key, (short) 1);
				Settings.getInstance().setOrDefine(emailKey, email, (short) 1);
				Settings.getInstance().setOrDefine("userCount", "", (short) 2);
			
				//
				// Save the settings
				Settings.getInstance().save();
				
				//
				// Reload the settings
				LicenseLimits.getInstance().loadSettings();
				
				//
				// Return with success
				dispatcher.forward("config", request, response);
				// Returning here skips the forward to the manual page at the end of the method.
				return;
				
			} catch (InvalidInputException e) {
				// On InvalidInputException the method returns without logging or forwarding
				// anywhere.
				return;
			}
		} else {
			// The error attribute is set and control falls through to the manual page below.
			request.setAttribute(EncodedStrings.decode(""), EncodedStrings.decode("")); // Invalid key used
		}
		forwardToManual();
		return;
	}






	/**
	 * validateRegistration
	 */
	private void validateRegistration() {

		String firstName = request.getParameter(EncodedStrings.decode(""));
		String lastName = request.getParameter(EncodedStrings.decode(""));
		String company = request.getParameter(companyKey);
		String email = request.getParameter(EncodedStrings.decode(""));
		String phone = request.getParameter(EncodedStrings.decode(""));
		
		StringBuffer uMessage = new StringBuffer(); 
		
		// Each check appends its own message, so all missing or invalid fields are reported
		// together rather than stopping at the first.
		if (firstName == null || firstName.trim().length() == 0) {
			uMessage.append(EncodedStrings.decode(""));
		}
		if (lastName == null || lastName.trim().length() == 0) {
			uMessage.append(EncodedStrings.decode(""));
		}
		if (company == null || company.trim().length() == 0) {
			uMessage.append(EncodedStrings.decode(""));
		}
		// Beyond being non-blank, the email must pass MailUtil.isValidEmail.
		if (email == null || email.trim().length() == 0 || !MailUtil.isValidEmail(email)) {
			uMessage.append(EncodedStrings.decode(""));
		}

		//
		// If errors were found, display the messages to the user
		if (uMessage.length() > 0) {
			request.setAttribute(EncodedStrings.decode(""), uMessage.toString());
			showRegisterForm();
			return;
		}
		
		//
		// Mark the company when a license file already exists
		File keyFile = new LicenseChecker().getLicenseFile();
		// When a license file is already present, a suffix is appended to the company before it is
		// sent.
		if (keyFile.exists()) {
			company += EncodedStrings.decode("");
		}
		
		//
		// Send the registration
		this.sendRegistration(firstName,lastName,company,email,phone);
	}




	/**
	 * Send Registration
	 * 
	 * @param firstName
	 * @param lastName
	 * @param company
	 * @param email
	 * @param phone
	 */
	private void sendRegistration(String firstName, String lastName, String company, String email, String phone) {
		try {
			
			// Each field value is URL-encoded as UTF-8 between fixed separators, and the company
			// is trimmed first; phone is not checked in validateRegistration.
			StringBuilder urlBuilder = new StringBuilder(EncodedStrings.decode(""));
			urlBuilder.append(URLEncoder.encode(firstName, "UTF-8")).append(EncodedStrings.decode(""));
			urlBuilder.append(URLEncoder.encode(lastName, "UTF-8")).append(EncodedStrings.decode(""));
			urlBuilder.append(URLEncoder.encode(company.trim(), "UTF-8")).append(EncodedStrings.decode(""));
			urlBuilder.append(URLEncoder.encode(phone, "UTF-8")).append(EncodedStrings.decode(""));
			urlBuilder.append(URLEncoder.encode(email, "UTF-8"));
			urlBuilder.append(EncodedStrings.decode(""));
			String url = urlBuilder.toString();
			
			// The configured base address from Settings is prepended to the query built above.
			url = Settings.getInstance().getString(EncodedStrings.decode("")) + url;
			String reply = FileUtils.readFileText(url);
			// A null reply, or one whose lowercase form starts with the marker, sends the user to
			// manual registration and stores nothing.
			if (reply == null || reply.toLowerCase().startsWith(EncodedStrings.decode(""))) {
				forwardToManual();
				return;
			}
			
			//
			// Save the company and the reply in the registry
			Settings.getInstance().setOrDefine( companyKey, company, (short) 1);
			// The trimmed server reply, not the entered email, is stored under emailKey.
			Settings.getInstance().setOrDefine( emailKey, reply.trim(), (short) 1);
			Settings.getInstance().setOrDefine( "userCount", "", (short) 2);
			
			//
			// Save the settings
			Settings.getInstance().save();
			
			//
			// Reload the settings
			LicenseLimits.getInstance().loadSettings();
			
			//
			// Return with success
			dispatcher.forward("config",request,response);
			return;
			
		} catch(VelroniaException pe) {
			// All three exceptions are logged at level 40000, and execution continues to the
			// manual-page forward at the end.
			LoggingFW.log(40000, this, pe.getMessage(), pe);
		} catch(InvalidInputException pe) {
			LoggingFW.log(40000, this, pe.getMessage(), pe);
		} catch(UnsupportedEncodingException pe) {
			LoggingFW.log(40000, this, pe.getMessage(), pe);
		}
		
		//
		// by defualt, forward the user to the manual registration page
		forwardToManual();
	}

	
	
	
	private void showRegisterForm() {
		// The admin email from Settings, or the given default, is exposed to the form page before
		// redirecting.
		request.setAttribute(EncodedStrings.decode(""), Settings.getInstance().getValue( "adminEmail", ""));
		redirectTo(registerPage);
	}
	
}
