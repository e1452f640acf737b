/*
 * Runs a password-recovery flow as a request helper. handle checks a configuration value and then
 * picks one of three actions from a request parameter, or shows a default page. requestReset finds
 * an email address for the login and, depending on a system property, either mails an encrypted
 * reset link with an expiry time (sendResetEmail) or mails the stored password
 * (sendPasswordEmail). handleResetLink checks and decrypts that link and calls showResetForm,
 * which stores the login in the session. resetPassword reads that session value, so it can only go
 * ahead after a form has been shown in the same session.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.PasswordValidator;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Handles password recovery: mails either a time-limited reset link or the account password,
 * and lets the user set a new password.
 */
public class RestorePassword extends RequestHelper {

	private final static String	EMPTY_VALUE	= "";
	private final static String	EMPTY_TEXT	= "";

	/**
	 * Sets the new password for the login kept in the session by showResetForm. Each failed check
	 * shows the form again, which puts the login back in the session, so the user can retry
	 * without a new link.
	 */
	private void resetPassword() {
		String pwd1 = request.getParameter(StringDecoder.decode(""));
		String pwd2 = request.getParameter(StringDecoder.decode(""));
		String userLogin = null;
		// With no login in the session, the form was never reached through showResetForm, so an
		// error is shown instead of the form.
		if ((userLogin = (String) request.getSession().getAttribute("")) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// Missing fields mean the form is being shown for the first time rather than submitted, so
		// it is shown again with no message.
		if (pwd1 == null || pwd2 == null) {
			showResetForm(userLogin);
			return;
		}
		if (pwd1.equals(pwd2) == false) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showResetForm(userLogin);
			return;
		}
		String errMsg = new PasswordValidator().validate(pwd1);
		if (errMsg != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + errMsg);
			showResetForm(userLogin);
			return;
		}

		UserHolder uInfo;

		// The session value may be an email address taken from a reset token rather than a login,
		// so the lookup by email is the fallback.
		uInfo = UserManager.getInstance().fetchUserByLogin(userLogin);

		if (uInfo == null) {
			uInfo = UserManager.getInstance().fetchUserByEmail(userLogin);
		}

		if (uInfo == null) {
			LoggingFW.log(40000,
					this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + userLogin);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showResetForm(userLogin);
			return;
		}
		// The stored password is looked up by the resolved account login, not the session value,
		// so a reset reached through an email address still finds the right account.
		String oldPassword = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(uInfo.getLogin());
		if (oldPassword == null) {
			LoggingFW.log(40000,
					this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + userLogin);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showResetForm(userLogin);
			return;
		}
		if (oldPassword.equalsIgnoreCase("") || oldPassword.equalsIgnoreCase("")) {
			LoggingFW.log(40000,
					this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + userLogin);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showResetForm(userLogin);
			return;
		}
		// The configuration is saved only when alterPwd reports success. If it fails, the user is
		// still redirected with no message.
		if (com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(request, uInfo.getLogin(), pwd1, null)) {
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}
		// Removing the session login means another reset needs another link or form display.
		request.getSession().removeAttribute("");
		sendRedirect(getConnectingUrl());

	}

	private void sendResetEmail(String email) {
		String uri = getConnectingUrlWithPath();

		// The return value is not used, so this call does not change email.
		FileUtils.saltString(email, 8);

		// Validity in minutes, taken from a system property
		int validForMinutes = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));

		// Expiry time in milliseconds
		long validUntil = System.currentTimeMillis() + 60000L * validForMinutes;

		// The token holds the email and the expiry time
		String encryptedPassword;
		try {
			// The expiry time is sealed inside the encrypted token. handleResetLink later splits
			// the decrypted text at its first '#' and compares the part after it with the
			// validUntil parameter, so an edited expiry in the URL is rejected.
			encryptedPassword = FileEncryptor.encryptText(email + StringDecoder.decode("") + validUntil);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode(""));
			// If encryption fails, the method returns before any message is set or any page is
			// dispatched.
			return;
		}
		String urlPwd;
		try {
			// Encoding the ciphertext in URL-safe base64 lets it sit in a query string. If the
			// named charset is unsupported, the platform default charset is used instead.
			urlPwd = new String(FileUtils.toUrlSafeBase64(encryptedPassword.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			urlPwd = new String(FileUtils.toUrlSafeBase64(encryptedPassword.getBytes()));
		}
		// The plain expiry is added next to the token so that handleResetLink can check expiry
		// before decrypting.
		uri += StringDecoder.decode("") + urlPwd + StringDecoder.decode("") + validUntil;

		String emailTemplate = AppConfig.getInstance().getStringValue("");

		// Get ready to send email
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put(StringDecoder.decode(""), ClientAddressResolver.getClientIp(request));
		values.put(StringDecoder.decode(""), uri);
		values.put(StringDecoder.decode(""), emailTemplate);
		values.put(StringDecoder.decode(""), validForMinutes + "");
		values.put(StringDecoder.decode(""), new StringBuilder().insert(0, FileUtils.formatDate(validUntil)).toString());

		String senderEmail = System.getProperty("", StringDecoder.decode(""));
		String defaultMessage = StringDecoder.decode("");

		// If reading the template fails, the catch blocks leave defaultMessage at its initial
		// value, and the page is still dispatched below.
		try {
			String emailTemplateFile = getOrCreateConfigFile();
			emailTemplate = FileUtils.readFileAsString(emailTemplateFile);
			emailTemplate = FileUtil2.fillTemplate(emailTemplate, values, StringDecoder.decode(""));

			int responseCode;
			// A return code of 3 is logged and selects a different message from every other code.
			if ((responseCode = new EmailSender().sendNotification(email/* Send to user's email */, senderEmail, emailTemplate)) == 3) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				defaultMessage = StringDecoder.decode("");
			} else {
				defaultMessage = StringDecoder.decode("");
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// fall through
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// fall through
		}

		request.setAttribute(StringDecoder.decode(""), defaultMessage);
		dispatchToJsp(StringDecoder.decode(""));
	}

	

	/**
	 * Besides rendering the form, this sets the session login that resetPassword depends on. The
	 * encrypted copy of the login gives the page a value that cannot be forged without the key.
	 */
	private void showResetForm(String userLogin) {
		request.getSession().setAttribute("", userLogin);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), userLogin);
		try {
			request.setAttribute(StringDecoder.decode(""), FileEncryptor.encryptText(userLogin));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns the path of the reset-link template and makes sure a file exists there. Text loaded
	 * from a resource is tried first, and text built in memory is used if loading fails. The same
	 * path is returned in every case.
	 */
	private String getOrCreateConfigFile() {
		String configFile = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
		File f = new File(configFile);
		if (f.exists()) {
			return configFile;
		}
		try {
			FileUtils.writeFile(f, FileUtils.loadText(StringDecoder.decode(""),
					5000));
			return configFile;
		} catch (VelroniaException e1) {
			LoggingFW.log(40000,
					this, StringDecoder.decode(""));
			// fall through
		}
		// Fall back to a default configuration built in memory
		StringBuffer sBuf = new StringBuffer(201);
		sBuf.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		sBuf.append(StringDecoder.decode(""));
		sBuf.append(StringDecoder.decode(""));
		sBuf.append(StringDecoder.decode(""));
		sBuf.append(StringDecoder.decode(""));
		FileUtils.writeFile(f, sBuf.toString());
		return configFile;
	}

	/**
	 * Works like sendResetEmail but puts the account password into the template. It uses the
	 * two-argument fillTemplate and sendMailWithDefaults instead of sendNotification.
	 */
	private void sendPasswordEmail(String email, String accountPassword) {

		String emailTemplate = AppConfig.getInstance().getStringValue("");

		// Get ready to send email
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put(StringDecoder.decode(""), ClientAddressResolver.getClientIp(request));
		values.put(StringDecoder.decode(""), accountPassword);
		values.put(StringDecoder.decode(""), emailTemplate);

		String senderEmail = System.getProperty("", StringDecoder.decode(""));
		
		String defaultMessage = StringDecoder.decode("");
		try {
			// This uses the password template, which is a different file from the reset-link
			// template used by sendResetEmail.
			String emailTemplateFile = getOrCreateTemplateFile();
			emailTemplate = FileUtils.readFileAsString(emailTemplateFile);
			emailTemplate = FileUtil2.fillTemplate(emailTemplate, values);

			int responseCode;
			if ((responseCode = new EmailSender().sendMailWithDefaults(email/* Send to user's email */, senderEmail, emailTemplate)) == 3) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				defaultMessage = StringDecoder.decode("");
			} else {
				defaultMessage = StringDecoder.decode("");
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// fall through
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			// fall through
		}

		request.setAttribute(StringDecoder.decode(""), defaultMessage);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Always returns true, so the request counts as handled on every path, including the error
	 * path.
	 */
	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));

		// When this configuration value matches, recovery is turned off and only an error is
		// shown.
		if (AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals("")) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		if (action != null && action.equals(StringDecoder.decode(""))) {
			requestReset();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			handleResetLink();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			resetPassword();
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
		return true;
	}

	/**
	 * Unlike getOrCreateConfigFile, this writes the default text directly without trying a
	 * resource first. The lines are joined with CRLF endings, which email text commonly uses.
	 */
	private String getOrCreateTemplateFile() {
		String templateFile = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
		File f = new File(templateFile);
		if (f.exists()) {
			return templateFile;
		}
		StringBuffer sBuf = new StringBuffer(201);
		sBuf.append(StringDecoder.decode("")).append("\r\n");
		sBuf.append(StringDecoder.decode("")).append("\r\n");
		sBuf.append("\r\n");
		sBuf.append(StringDecoder.decode("")).append("\r\n");
		sBuf.append("\r\n");
		sBuf.append(StringDecoder.decode(""));
		FileUtils.writeFile(f, sBuf.toString());
		return templateFile;
	}

	/**
	 * Checks that the account may use recovery and has a stored password, then chooses where to
	 * send the mail.
	 */
	private void requestReset() {
		String userLogin;
		if ((userLogin = request.getParameter("")) == null) {
			// If login is null then return
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Accounts at user level 2 are refused before the stored password is read.
		if(com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(userLogin) == 2) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		
		String accountPassword = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(userLogin, false);
		
		if (accountPassword == null || accountPassword.equals("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		if (accountPassword.equals("")) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Fetch user email
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(userLogin);

		String senderEmail;
		// A login that is itself a valid address is used as the destination. Otherwise the user
		// record must have a valid email address, or the request stops here.
		if (MailUtil.isValidEmail(userLogin)) {
			// Since login is a valid email, let us use that address.
			senderEmail = userLogin;
		} else {
			// login is not a email address, fetch user's email address from the user manager

			if ((uh = UserManager.getInstance().fetchUserByLogin(userLogin)) == null || MailUtil.isValidEmail(uh.getEmail()) == false) {
				// No usable email address for this login
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}

			senderEmail = uh.getEmail();
		}

		// The same system property comparison appears in handleResetLink, where it controls
		// whether link expiry is enforced.
		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// Send a link that expires
			sendResetEmail(senderEmail);
			return;
		}
		// Send the password by email
		sendPasswordEmail(senderEmail, accountPassword);

	}

	/**
	 * Checks a reset link and shows the reset form for the login sealed in it. The steps are: time
	 * check, decoding, suffix check, decryption, and a comparison of the sealed expiry with the
	 * URL parameter.
	 */
	private void handleResetLink() {
		String k = request.getParameter(StringDecoder.decode(""));
		String validUntil = request.getParameter(StringDecoder.decode(""));

		if (k == null) {
			displayError(StringDecoder.decode(""), "");
			return;
		}
		if (validUntil == null) {
			validUntil = "";
		}

		// The plain expiry is compared before any decryption, so an expired link is rejected
		// cheaply. Its integrity is confirmed later against the copy in the token.
		long validTill = Long.parseLong(validUntil);
		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// The link expires, so reject it once the time has passed
			if (validTill < System.currentTimeMillis()) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
		}
		try {
			k = new String(FileUtils.decodeUrlSafeBase64(k.toCharArray()), "");
		} catch (UnsupportedEncodingException e1) {
			k = new String(FileUtils.decodeUrlSafeBase64(k.toCharArray()));
		}
		// A decoded token without the encryptor's suffix is rejected before decryptText is called.
		if (k.endsWith(FileEncryptor.suffix)) {
			// The decoded token carries the expected suffix
		} else {
			displayError(StringDecoder.decode(""), "");
			return;
		}

		String userLogin;
		try {
			String dPassword = FileEncryptor.decryptText(k);
			// Only the first '#' is used as the split point, so the login is everything before it
			// and the expiry is everything after it.
			int idx = dPassword.indexOf('#');
			if (idx == -1) {
				displayError(StringDecoder.decode(""), "");
				return;
			}
			if (dPassword.substring(idx + 1).equals(validUntil) == false) {
				displayError(StringDecoder.decode(""), "");
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return;
			}
			userLogin = dPassword.substring(0, idx);
		} catch (VelroniaException se) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
			displayError(StringDecoder.decode(""), "");
			return;
		}

		// The login here comes from the decrypted token, so the form is shown only for an address
		// this class encrypted.
		showResetForm(userLogin);
	}

}
