/*
 * Abstract request handler for the page that turns watchdog monitoring of this server on or off.
 * handle() reads a postback parameter and sends the request to form processing, a live check of
 * the saved server, or a simulated failure. Every path ends in renderPage, which fills request
 * attributes and dispatches to the JSP named by getFormAction. Saved settings are read through a
 * WatchdogConfigAdapter that each method creates anew, and they are written back only by save() in
 * registerOrDeleteAccount. Subclasses supply the company, serial number, friendly name, server
 * type, support expiry and whether the feature is allowed.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.UpdateChecker;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.watchdog.api.FileRecord;
import com.velronia.watchdog.api.WatchdogClient;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@SuppressWarnings("unused")
public abstract class WatchdogConfig extends RequestHelper {

	private static final String placeholderValue = "";

	protected static final String defaultTarget = "";
	private static final String defaultLabel2 = "";

	/**
	 * End of the support period, sent when the company is registered.
	 */
	public abstract long getSupportExpiration();

	/**
	 * Tests the server stored in the settings, not the one in the form, and then shows the page
	 * built from the saved settings.
	 */
	private void checkServerStatus() {
		boolean isUp;
		StringBuffer sb = new StringBuffer();

		WatchdogConfigAdapter es = new WatchdogConfigAdapter();
		String serverFQDN = es.getServer();
		// A true result that still left text in sb is shown as an error with that text appended.
		// Only a true result with an empty buffer gives a status message.
		if ((isUp = checkServerLive(sb, serverFQDN)) == true) {
			if (sb.length() > 0)
				setErrorMessage (StringDecoder.decode("")
						+ sb.toString() );
			else
				setStatusMessage (StringDecoder.decode(""));
		} else
			setErrorMessage(StringDecoder.decode("") + sb.toString());

		// The false argument fills the form from the saved settings, so submitted values are not
		// kept on this path.
		renderPage(false);

	}

	/**
	 * Sent together with the company name when the account is registered.
	 */
	protected abstract String getSerialNumber();

	/**
	 * Place for the derived classes to perform things they need to do before
	 * the provider starts to render the page, for example the derived class can set
	 * additional request attributes at this time, to be used by the JSP pages
	 */
	protected void beforeProcess() {
	}

	/**
	 * Registers the company and the server with the watchdog service when
	 * enabling, or deletes the account when disabling, then saves the settings.
	 */
	private void registerOrDeleteAccount(boolean enable, boolean isSimulate) {

		// email and server come from the form, and both are written to the settings at the end
		// whichever branch ran, including when disabling.
		String email = request.getParameter("");
		;
		String server = request.getParameter("");

		WatchdogClient kk = new WatchdogClient();

		// Check FQDN
		if (kk.isFQDNKosher(server) == false) {
			// A server name that isFQDNKosher rejects ends the method before any call to the
			// service and before any setting changes.
			setErrorMessage (StringDecoder.decode(""));
			return;
		}

		WatchdogConfigAdapter es = new WatchdogConfigAdapter();
		String accountId = null;
		// port stays 0 when deleting. Only the enable branch computes a port and stores it.
		int port = 0;

		if (enable) // We are registering
		{
			try {
				// The returned account id is set as report key, with the verification time, before
				// the server is validated. A validation that returns false is only logged, and the
				// method still goes on to save the settings.
				accountId = kk.registerServer(getCompanyName(), getSerialNumber(),
						AppConfig.getInstance().getStringValue(""),
						email, getSupportExpiration());

				// Save account ID in settings
				es.setReportKey(accountId);
				es.setLastVerificationDate(System.currentTimeMillis());

				StringBuffer protocol = new StringBuffer();
				// buildServerAddress appends the full address to protocol and returns the port.
				// validateServer then gets the negation of isSimulate as its last argument.
				port = buildServerAddress(server, protocol);
				es.setPort(port);

				// Now, register the server
				if (kk.validateServer(getFriendlyName(), server, port, protocol.toString(),
						getServerType(), accountId, isSimulate == false) == true) {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				}

			} catch (VelroniaException e) {
				// Any VelroniaException from registration or validation returns before save() is
				// reached, so enabled, boundary, server and email are not saved on this path.
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				setErrorMessage (StringDecoder.decode(""));
				return;
			}
		} else { // We are deleting
			// The service is contacted only when a report key is stored. With none, the method
			// goes straight to saving the disabled state.
			accountId = es.getReportKey();

			if (accountId != null && accountId.length() > 0) {
				try {
					// When deactivateKey returns false the key is kept, but the settings are still
					// saved as disabled below.
					if (kk.deactivateKey(accountId) == true) {
						es.setReportKey(""); // remove the account id from settings
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					setErrorMessage (StringDecoder.decode(""));
					return;
				}
			}
		}

		// Save the data in setting
		setStatusMessage (StringDecoder.decode(""));
		// Callers pass the form's isRunMonitorAndForgetIt flag as isSimulate, so that flag is what
		// setBoundary stores and what runFailureSimulation reads back through isBoundary().
		es.setEnabled(enable);
		es.setBoundary(isSimulate);
		es.setServer(server);
		es.setEmail(email);

		// Every error path above returns first, so save() runs only when registration or deletion
		// did not throw.
		es.save();
	}

	protected abstract String getFriendlyName();

	/**
	 * beforeProcess runs first, so attributes set by a subclass are in place before any branch
	 * renders. Each branch ends in renderPage through its callee, and false is always returned.
	 */
	@Override
	public boolean handle() {
		beforeProcess();
		String postback = request.getParameter(StringDecoder.decode(""));
		if (postback != null && postback.equals("")) {
			processFormSubmission();
		} else if (postback != null && postback.equals("")) {
			checkServerStatus();
		} else if (postback != null && postback.equals(StringDecoder.decode(""))) {
			runFailureSimulation();
		} else {
			renderPage(false);
		}

		return false;
	}

	protected abstract WatchdogClient.WatchdogServerType getServerType();

	/**
	 * Status and error messages are request attributes only, so they last for this one rendering
	 * of the page.
	 */
	protected void setStatusMessage(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
	}

	protected void setErrorMessage(String error) {
		request.setAttribute("", error);
	}

	/**
	 * This function determines whether we are turning on/off the monitoring,
	 * changing the target email address or confirming the security code.
	 */
	private void processFormSubmission() {

		// Is registration enabled? If not done
		if (isWatchdogAllowed() == false) {
			// When the subclass does not allow the feature, the submission is ignored and the page
			// shows the saved settings.
			renderPage(false);
			return;
		}

		WatchdogConfigAdapter es = new WatchdogConfigAdapter();

		// Get the parameters
		boolean isSimulate = request.getParameter(StringDecoder.decode("")) != null ? true : false;
		// isEnabled is the saved state and isEnable is the submitted checkbox. Their combinations
		// choose the path below.
		boolean isEnabled = es.isEnabled();
		boolean isEnable = request.getParameter(StringDecoder.decode("")) != null ? true
				: false;
		boolean isRunMonitorAndForgetIt = request.getParameter("") != null ? true : false;
		String server = request.getParameter("");

		if (!(isEnabled) && !(isEnable)) {
			// Off and staying off: nothing is saved, and only a status message is set.
			setStatusMessage(StringDecoder.decode(""));
			renderPage(false);
			return;
		}
		if (isEnabled && !(isEnable)) {
			// On and being turned off: the account is deleted with no live check and no email
			// confirmation.
			registerOrDeleteAccount(isEnable, isRunMonitorAndForgetIt);
			renderPage(false);
			return;
		}

		// If simulate is not set then make sure the server is up and
		// running and can be reached
		if (!(isEnabled) && isEnable && isSimulate == false) {
			// Only a first enabling without isSimulate checks the submitted server. When it cannot
			// be reached, the form is shown again with the submitted values and the check's text
			// as the error.
			StringBuffer sb = new StringBuffer();
			if (!(checkServerLive (sb, server) ) ) {
				setErrorMessage(sb.toString());
				renderPage(true);
				return;
			}
		}

		// If target email is changed, check if we are able to send email to it
		boolean changeEmail = true;

		// With isSimulate set, the submission is the confirmation step. The entered code must
		// equal the code held in the session: a match skips the email check, and a mismatch shows
		// the form again without saving.
		if (isSimulate) {
			// Check whether security code is set in the session or not.
			String securityCode = (String) request.getSession().getAttribute(StringDecoder.decode(""));

			// With no code in the session, the submission is refused and nothing is saved.
			if (securityCode == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				setErrorMessage (StringDecoder.decode(""));
				renderPage(false);
				return;
			}

			if (securityCode.equals(request.getParameter(StringDecoder.decode("")))) {
				changeEmail = false;
			} else {
				request.setAttribute("", StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				renderPage(true);
				return;
			}
		}

		// Who to send email to?
		String targetAddress = request.getParameter("");

		// Check if we can send email to this address
		if (changeEmail && isEnable && (targetAddress == null || targetAddress.equals(es.getEmail()) == false)) {
			// A missing or blank address stops here, because the condition above lets a null
			// address reach this check.
			if (targetAddress == null || targetAddress.trim().length() == 0) {
				request.setAttribute("", StringDecoder.decode(""));
				renderPage(true);
				return;
			}

			// Confirm each address ...
			WatchdogClient kk = new WatchdogClient();
			// Each valid address is sent a confirmation through confirmNotificationEmail, and
			// numeric replies are summed. For example, two addresses whose replies are 12 and 30
			// leave "42" in the session, and the user must enter that code on the next submission.
			int totalMessagesReceived = 0;
			try {
				List<String> toAddresses = FileUtil2.splitList(targetAddress);
				// More than one address only adds an extra notice attribute; each address is still
				// confirmed separately.
				if (toAddresses.size() > 1) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				for (String add : toAddresses) {

					add = add.trim();
					// The first invalid address stops the loop, so addresses earlier in the list
					// may already have been sent a confirmation.
					if (MailUtil.isValidEmail(add) != true) {
						request.setAttribute("", add
								+ StringDecoder.decode(""));
						renderPage(true);
						return;
					}

					String securityMessage = kk.confirmNotificationEmail(add);

					// A non-numeric reply adds nothing to the sum.
					if (FileUtil2.isNumeric(securityMessage)) {
						int n = Integer.parseInt(securityMessage);
						totalMessagesReceived += n;
					}

				}

				// Save the sum in the session
				String securityMessage = "" + totalMessagesReceived;
				request.getSession().setAttribute(StringDecoder.decode(""), securityMessage);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				// The form is shown again and nothing is saved yet. Registration waits for the
				// code to be confirmed on a later submission.
				renderPage(true);
				return;
			} catch (VelroniaException e) {
				// A failure from the service shows the form again with the submitted values and
				// saves nothing.
				request.setAttribute("",
						"");
				renderPage(true);
				return;
			}
		} // End: if (enable && targetAddress.equals(email) == false )

		// Now, make necessary changes
		registerOrDeleteAccount(isEnable, isRunMonitorAndForgetIt);
		// Reached when the email is unchanged, the code was confirmed, or the address check was
		// skipped. Only this path registers and saves an enabled state, and the page then shows
		// the saved settings.
		renderPage(false);
	}

	/**
	 * Places the summary records in the request. They are taken from the
	 * session, or fetched again from the watchdog service when missing or
	 * older than 10 minutes.
	 */
	protected void loadSummaryRecords() {

		// Should we work this
		WatchdogConfigAdapter es = new WatchdogConfigAdapter();
		// Nothing is loaded without a stored report key or while monitoring is off.
		if (es.getReportKey() == null || es.getReportKey().trim().length() == 0)
			return;
		if (es.isEnabled() == false)
			return;

		WatchdogClient kk = new WatchdogClient();
		try {
			final long ONE_MIN = 1000 * 60;
			final long TEN_MINS = ONE_MIN * 10;

			List<FileRecord> records = (List<FileRecord>) request.getSession()
					.getAttribute("");
			// A missing timestamp counts as 0, which is always more than ten minutes ago, so the
			// records are fetched.
			Long lastFetchTimestamp = (Long) (request.getSession().getAttribute("") == null
					? 0L : request.getSession().getAttribute(""));

			// Example: a timestamp 11 minutes old is below now minus 600000 ms, so the records are
			// fetched again and stored in the session.
			if (records == null || lastFetchTimestamp < (System.currentTimeMillis() - TEN_MINS)) {
				records = kk.getSummaryRecords(es.getReportKey());
				request.getSession().setAttribute("", records);
			}

			// Each record becomes a string array for the JSP to display.
			List<Object[]> objects = new ArrayList<>();
			for (FileRecord rec : records) {
				objects.add(rec.toStringArray());
			}

			// Set it so that it can be displayed
			request.setAttribute(StringDecoder.decode(""), objects);
		} catch (VelroniaException e) {
			// A service failure is only logged, and the page renders without the records
			// attribute.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

	}

	/**
	 * withValues true refills the form from the submitted request after a rejected submission, and
	 * false fills it from the saved settings. Both paths then load the summary records and
	 * dispatch to the JSP named by getFormAction.
	 */
	protected void renderPage(boolean withValues) {
		if (withValues) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + request.getParameter(""));
			// Every parameter is copied as an attribute. The checkbox states are then set one by
			// one, because an unchecked box sends no parameter at all.
			copyParametersToAttributes();

			// Keep the checkbox states from the submitted form
			request.setAttribute(StringDecoder.decode(""),
					request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");

			request.setAttribute(StringDecoder.decode(""),
					request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");

			request.setAttribute(StringDecoder.decode(""),
					request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");

			request.setAttribute("",
					request.getParameter("") != null ? StringDecoder.decode("") : "");

		} else {
			WatchdogConfigAdapter es = new WatchdogConfigAdapter();

			request.setAttribute(StringDecoder.decode(""), es.isEnabled() ? StringDecoder.decode("") : "");
			String server = es.getServer();
			// A blank saved server falls back to getDefaultServerName.
			if (server == null || server.trim().isEmpty())
				server = getDefaultServerName();

			request.setAttribute("", es.isBoundary() ? StringDecoder.decode("") : "");
			request.setAttribute("", server);
			request.setAttribute("", es.getEmail());
		}

		// Set the summary records
		loadSummaryRecords();
		dispatchToJsp(getFormAction());
	}

	/**
	 * Returns the update checker's download URL, or an empty string when that call throws.
	 */
	protected String getDefaultServerName() {
		try {
			return UpdateChecker.getInstance().getDownloadUrl();
		} catch (VelroniaException e) {
			return "";
		}
	}

	protected String getFormAction() {
		return StringDecoder.decode("");
	}

	protected abstract boolean isWatchdogAllowed();

	protected abstract String getCompanyName();

	/**
	 * Asks the service to simulate a failure for the saved account and server. On success the
	 * status message names the saved email, worded by the boundary flag. On false, the text the
	 * call placed in the buffer becomes the error.
	 */
	private void runFailureSimulation() {
		WatchdogClient kk = new WatchdogClient();
		WatchdogConfigAdapter es = new WatchdogConfigAdapter();

		String accountId = es.getReportKey();
		String serverFQDN = es.getServer();

		StringBuffer protocol = new StringBuffer();

		try {
			if (kk.simulateFailure(accountId, serverFQDN, protocol) == true) {
				String msg;
				if (es.isBoundary()) {
					msg = StringDecoder.decode("")
							+ es.getEmail();
				} else {
					msg = StringDecoder.decode("")
							+ es.getEmail();
				}
				this.setStatusMessage(StringDecoder.decode("") + msg);
			} else {
				this.setErrorMessage(protocol.toString());
			}
		} catch (VelroniaException e) {
			this.setErrorMessage(StringDecoder.decode("")
					+ e.getMessage());
		}

		renderPage(false);

	}

	/**
	 * Returns true or false depending on whether the server is accessible this
	 * function also takes into account the port in the URL
	 */
	private boolean checkServerLive(StringBuffer output, String fqdn) {
		// The address and port come from buildServerAddress, and sendMail writes its text into
		// output. An exception is logged and turned into false with a note appended to output.
		WatchdogClient kk = new WatchdogClient();
		StringBuffer protocol = new StringBuffer();
		int port = this.buildServerAddress(fqdn, protocol);

		try {
			return kk.sendMail(output, fqdn, protocol.toString(), port,
					getServerType());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			output.append(StringDecoder.decode(""));
			return false;
		}

	}

	/**
	 * Reads up to three AppConfig keys in order and takes the first positive port; each fallback
	 * also changes the prefix. Ports 80 and 443 are left out of the address, so 8443 adds a port
	 * part after the fqdn and 443 adds none. When all three keys are 0, the returned port is 0.
	 */
	private int buildServerAddress(String fqdn, StringBuffer protocol) {
		String serverURL = fqdn;
		String prefix = StringDecoder.decode("");
		int port = AppConfig.getInstance().getIntValue("", 0);

		if (port <= 0) {
			port = AppConfig.getInstance().getIntValue("", 0);
			prefix = StringDecoder.decode("");
		}

		if (port <= 0) {
			port = AppConfig.getInstance().getIntValue("", 0);
			prefix = StringDecoder.decode("");
		}

		String portStr = (port == 80 || port == 443 ? "" : StringDecoder.decode("") + port);

		// Now merge the protocol, FQDN and port info
		serverURL = prefix + fqdn + portStr + StringDecoder.decode("");

		// The address is appended rather than replacing the buffer's content, so every caller
		// passes a fresh buffer.
		protocol.append(serverURL);
		return port;
	}

	/** Places the submitted form values in the request, so that the page shows them again. */
	private void copyParametersToAttributes() {
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// getParameter gives the first value only, so a repeated parameter keeps just its
			// first value.
			request.setAttribute(name, request.getParameter(name));
		}
	}
}
