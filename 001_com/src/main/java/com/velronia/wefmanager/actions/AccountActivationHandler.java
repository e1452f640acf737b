/*
 * Runs account self-registration in two requests, and handle picks the step from a request
 * parameter. The token step decrypts a token from the request and splits it into four fields:
 * hash, expiry, admin flag and email. It checks the hash against a setting, the expiry against the
 * clock and that no account exists yet, then stores the email and the flag in the session. The
 * registration step reads that email back from the session, checks the submitted password and
 * creates the account. So the token step must succeed earlier in the same session, or registration
 * is refused.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PasswordPolicy;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.AlertManager;
import com.velronia.wefmanager.license2.EmailSender;

import unnamed.StringDecoder;

/**
 * Verifies a registration token and registers the account it names.
 */
public class AccountActivationHandler extends BaseDiagnosticServlet {

	private static final String defaultTarget = "";

	private void registerUser(){

		String password = request.getParameter(StringDecoder.decode(""));
		String confirmPassword = request.getParameter(StringDecoder.decode(""));

		// A null confirmPassword makes equals false, so a missing confirmation is treated as a
		// mismatch before any policy check runs.
		if (password == null || password.isEmpty() || !password.equals(confirmPassword)) {
			request.setAttribute("", StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return;
		}

		// validate returns null when every rule passes; otherwise its message is shown with a
		// fixed suffix.
		String failedRuleMessage = new PasswordPolicy().validate(password);
		if (failedRuleMessage != null) {
			request.setAttribute("", failedRuleMessage + StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return;
		}

		// A missing value means no token was verified in this session.
		String xmail2ID = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		if (xmail2ID == null) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// Lookup uses the lowercased address, so an account differing only in letter case still
		// blocks registration; it is checked again because one may have been created since the
		// token step.
		CacheFolder cache = AccountManager.getInstance().findAccount(xmail2ID.toLowerCase());
		if (cache != null){
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		if (AccountManager.getInstance().isRegistrationClosed()){
			setAlertAndRedirect(StringDecoder.decode(""), "");
			return;
		}

		String exchangeEmailServer = null;
		String gmailAddress = StringDecoder.decode("");
		// The exchange server is looked up only when this setting is non-blank after trimming;
		// otherwise null is passed to addAccount.
		if (Settings.getInstance().getString("").trim().length() > 0) {
			exchangeEmailServer = AccountManager.getInstance().findExchangeServer(xmail2ID, true);
			LoggingFW.log(10000, "", StringDecoder.decode("")+exchangeEmailServer);
		}

		if (Settings.getInstance().containsKey("")) {
			gmailAddress = Settings.getInstance().getString("");
		}

		// Each flag is true only when the system property, or its default when unset, equals the
		// fixed value.
		boolean enablePipeline = System.getProperty("", "").equals(StringDecoder.decode(""));
		boolean enableDashboard = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));

		AccountManager.getInstance().addAccount(request.getParameter(StringDecoder.decode("")), xmail2ID, xmail2ID, password, "", 0,
				exchangeEmailServer, gmailAddress, enablePipeline, enableDashboard, 0);
		// The account is saved before the notification is attempted, so a failed email does not
		// undo the registration.
		AccountManager.getInstance().save();

		// Inform an administrator
		if (request.getSession().getAttribute(StringDecoder.decode("")) != null && request.getSession().getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			String emailSubject = StringDecoder.decode("")+ xmail2ID + StringDecoder.decode("");
			String emailBody = StringDecoder.decode("")+ xmail2ID + "\r\n" + StringDecoder.decode("")
				+ request.getParameter(StringDecoder.decode("")) + "\r\n" + StringDecoder.decode("") + ClientAddress.getClientAddress(request); 
			if (new EmailSender().sendNotification(Settings.getInstance().getString(""), emailSubject, emailBody) == 3) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}

		dispatcher.forward(StringDecoder.decode(""), request, response);
	}

	/**
	 * To verify the token.  After verifying, the user is allowed to register.
	 */
	private void verifyToken(){
		String encryptedURLFrag = request.getParameter("");
		if (encryptedURLFrag == null || encryptedURLFrag.isEmpty()) {
			dispatcher.forward(StringDecoder.decode(""), request, response);
			return;
		}

		// A failure in byte conversion, decoding, decryption or parsing, including a non-numeric
		// expiry, lands in the catch, which only logs the client address and the raw token.
		byte[] bs = FileUtils.toBytes(encryptedURLFrag.toCharArray());
		try {
			String urlFrag;
			urlFrag = new String(bs, "");
			urlFrag = FileEncryptor.decryptWithKey(urlFrag, "");
			Tokenizer tok = new Tokenizer(urlFrag, StringDecoder.decode(""));
			// Fields are positional: 0 hash, 1 expiry in epoch milliseconds, 2 admin flag, 3
			// email.
			String hashValue = tok.getToken(0); 
			long expiry = Long.parseLong(tok.getToken(1));
			boolean isAdmin = tok.getToken(2).equals("");
			String email = tok.getToken(3);
			
			if (!Settings.getInstance().getString("").equals(hashValue)){
				String emailBody = StringDecoder.decode("")+ ClientAddress.getClientAddress(request) 
					+ StringDecoder.decode("")+email+ StringDecoder.decode("");
				AlertManager.getInstance().sendIfEnabled(request, 
						5, 
						emailBody, 
						email);
				return;
			}

			// For example, an expiry of 1000 with a current time of 2000 is rejected as expired.
			if (expiry < System.currentTimeMillis()){
				setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			CacheFolder cache = AccountManager.getInstance().findAccount(email.toLowerCase());
			if (cache != null){
				setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}

			// These two attributes are what registerUser later reads; the flag is stored as the
			// string true or false.
			request.getSession().setAttribute(StringDecoder.decode(""), email);
			request.getSession().setAttribute(StringDecoder.decode(""), isAdmin + "");
			redirectTo(StringDecoder.decode(""));

		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddress.getClientAddress(request) + StringDecoder.decode("") + encryptedURLFrag);
		}
	}

	@Override
	public boolean handle() {

		super.handle();

		// super.handle runs first; handle returns true whichever branch runs.
		String hidden = request.getParameter(StringDecoder.decode(""));
		if (hidden != null && hidden.equals("")) {
			registerUser();
		} else {
			verifyToken();
		}

		return true;
	}
}
