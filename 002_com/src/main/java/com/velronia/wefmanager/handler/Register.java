/*
 * Processes a registration request in one of two ways, chosen by a request parameter. In the
 * online path, form fields are checked and URL-encoded into a query on a configured address, and
 * the fetched text is stored as the key. In the manual path, a submitted company and key are
 * checked by LicenseChecker2 using the grace days from LicenseRenewal. Either success writes
 * company, key and an emptied userCount into AppConfig, saves it, updates LicBean and forwards to
 * "config". Failures show the form or the manual page again.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.v.LicenseRenewal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Handles product registration: the registration form is either submitted
 * online, or a company name and key are entered and checked manually.
 */
public class Register extends RequestHelper {

	/**
	 * These are the two views this handler dispatches to; the manual page is the fallback whenever
	 * online registration does not succeed.
	 */
	private String registerPage = "Register.jsp";
	private String registrationManualPage = "RegistrationManual.jsp";

	// Request parameter and config names for the company and the key
	private String companyField = "company";
	private String keyField = "";

	// Step 1: Check all form fields and submit the registration
	private void validateAndSubmit() {

		String firstNameStr = request.getParameter(StringDecoder.decode(""));
		String lastNameStr = request.getParameter(StringDecoder.decode(""));
		String companyStr = request.getParameter(companyField);
		String emailStr = request.getParameter("email");
		String phoneStr = request.getParameter("phone");

		// Messages accumulate so every failing field is reported at once; email must be non-blank
		// and pass MailUtil.isValidEmail, while phone is not checked.
		StringBuffer errorBuffer = new StringBuffer();
		if (firstNameStr == null || firstNameStr.trim().length() == 0)
			errorBuffer.append(StringDecoder.decode(""));
		if (lastNameStr == null || lastNameStr.trim().length() == 0)
			errorBuffer.append(StringDecoder.decode(""));
		if (companyStr == null || companyStr.trim().length() == 0)
			errorBuffer.append(StringDecoder.decode(""));
		if (emailStr == null || emailStr.trim().length() == 0
				|| !MailUtil.isValidEmail(emailStr))
			errorBuffer.append(StringDecoder.decode(""));

		// Any message sends the user back to the form with the text in a request attribute;
		// submission happens only when every check passed.
		if (errorBuffer.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), errorBuffer.toString());
			showForm();
		} else {
			// mark the company name when a license file already exists
			if ((new LicenseChecker2()).getLicenseFile().exists())
				companyStr = companyStr + StringDecoder.decode("");
			submitRegistration(firstNameStr, lastNameStr, companyStr, emailStr, phoneStr);
		}
	}

	private void submitRegistration(String firstNameStr, String lastNameStr,
			String companyStr, String emailStr, String phoneStr) {
		try {
			// Each value is URL-encoded as UTF-8 between fixed separators; only the company is
			// trimmed here, while the untrimmed value is what gets stored later.
			String keyURL = StringDecoder.decode("")
					+ URLEncoder.encode(firstNameStr, "UTF-8") + StringDecoder.decode("")
					+ URLEncoder.encode(lastNameStr, "UTF-8") + StringDecoder.decode("")
					+ URLEncoder.encode(companyStr.trim(), "UTF-8")
					+ StringDecoder.decode("")
					+ URLEncoder.encode(phoneStr, "UTF-8")
					+ StringDecoder.decode("")
					+ URLEncoder.encode(emailStr, "UTF-8")
					+ StringDecoder.decode("");

			// The base address is read from AppConfig, and the encoded query is appended directly
			// to it.
			String strURL = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
			String str = strURL + keyURL;

			String activateStr = FileUtil2.fetchUrl(str);
			// A null response, or one whose lowercased text starts with a fixed prefix, counts as
			// failure; any other response is trimmed and saved as the key.
			if (activateStr != null && !activateStr.toLowerCase().startsWith(StringDecoder.decode("")) ) {
					AppConfig.getInstance().setConfigValue(companyField, companyStr, (short) 1);
					AppConfig.getInstance().setConfigValue(keyField, activateStr.trim(), (short) 1);
					AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);
					AppConfig.getInstance().saveConfig();
					// LicBean.update runs only after saveConfig, and the forward to "config"
					// follows both.
					LicBean.getInstance().update();
					worker.forward("config", request, response);
					return;
			} else {
				showManualPage(); // inform the user to register manually
				return;
			}
		} catch (VelroniaException ex1) {
			LoggingFW.log(40000, this, ex1.getMessage(), ex1);
		} catch (InvalidInputException ex1) {
			LoggingFW.log(40000, this, ex1.getMessage(), ex1);
		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		showManualPage(); // inform the user to register manually
	}

	// Step 2: Handle user's input in the register page
	@Override
	public boolean handle() {

		// This parameter selects the branch; a missing or unmatched value just shows the form.
		String param = request.getParameter(StringDecoder.decode(""));
		if (param != null && param.equals("")) // form submitted for online registration
			validateAndSubmit();
		else if (param != null && param.equals(StringDecoder.decode("")) ) // key entered manually
			validateAndSave();
		else
			showForm();
		// Returns false on every branch.
		return false;
	}

	// Step 3A: show the registration form
	private void showForm() {
		// Prefills the email field with the configured adminEmail, or an empty string when none is
		// set.
		request.setAttribute("email", AppConfig.getInstance().getStringValue("adminEmail", ""));
		dispatchToJsp(registerPage);
	}

	// Step 3B: check the entered key and save it when valid
	private void validateAndSave() {

		String company = request.getParameter(companyField);
		String key = request.getParameter(keyField);

		int graceDays = (new LicenseRenewal()).getGraceDays();
		LicenseChecker2 licenseChecker = new LicenseChecker2();
		// The key is checked against the submitted company with the renewal grace days; any result
		// of 1 or more is accepted.
		int result = licenseChecker.checkKey(key, company, graceDays);
		if (result >= 1) {
			try {
				// This is the same save sequence as the online path, but the key is stored exactly
				// as entered.
				AppConfig.getInstance().setConfigValue(companyField, company, (short) 1);
				AppConfig.getInstance().setConfigValue(keyField, key, (short) 1);
				AppConfig.getInstance().setConfigValue("userCount", "", (short) 2);
				AppConfig.getInstance().saveConfig();
				LicBean.getInstance().update();
				worker.forward("config", request, response);
				return;
			} catch (InvalidInputException e) {
			}
		} else {
			// A rejected key sets a fixed message attribute and returns to the manual page.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showManualPage();
		}
	}

	private void showManualPage() {
		dispatchToJsp(registrationManualPage);
	}
}
