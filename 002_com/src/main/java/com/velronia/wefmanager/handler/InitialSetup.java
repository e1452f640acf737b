/*
 * Runs a first-time setup wizard over servlet requests: each call to handle picks one step from a
 * request parameter and runs it, and each step ends by forwarding to a JSP or to another step.
 * Steps read form parameters, write them into the shared AppConfig singleton, and pass results to
 * the page as request attributes. Several steps chain into others: saveCredentials leads to
 * checkServiceStatus and then to completeSetup, and saveServerSettings ends in findFreePorts. Mail
 * checks combine DNS lookups with port probes, and completeSetup ends by building mail header
 * text.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.UpdateChecker;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.dns.PortChecker;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.Platform;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.util.LogInitializer;
import com.velronia.wefmanager.firewall.FirewallManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Setup request handler; request, response, worker and dispatchToJsp come from RequestHelper, and
 * all state lives in the request, the session or AppConfig.
 */
@SuppressWarnings("nls")
public class InitialSetup extends RequestHelper {

	/**
	 * Replaces null inputs and fills blank attribute values so that later comparisons and config
	 * writes never receive null.
	 */
	private static final String	EMPTY_VALUE	= "";

	private void dispatchSetupPage() {
		// The random 16-character value is only placed on the request when this config switch is
		// on.
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.B(""), FileUtils.randomString(16));
		}
		dispatchToJsp(StringDecoder.B(""));
	}

	private void dispatchWelcomePage() {
		dispatchToJsp(StringDecoder.B(""));
	}

	/**
	 * Returns true only when the probe result has bit 4 set; for example flags 6 counts as
	 * blocked, while flags 2 or 0 do not. When blocked, the error attributes name this host and
	 * port.
	 */
	private boolean isEntryPortBlocked(DnsRecord record, int port) {
		String rhost = record.getHost();

		MailUtil util = new MailUtil();

		int flags = util.probeServer(rhost, port);
		if (flags == 0) {
			return false;
		}

		if ((flags & 4) == 4) {
			// The port is blocked
			setErrorAttributes(port, rhost, EMPTY_VALUE, true);
			return true;
		}
		return false;
	}

	/**
	 * When Platform.isOsCheckZero() holds, the firewall status picks one of three attribute values
	 * (1, 200 or anything else) before a page is shown; otherwise the wizard goes straight to
	 * completeSetup.
	 */
	private void checkServiceStatus() {
		// Check if service is running
		if (Platform.isOsCheckZero()) {
			int sts = FirewallManager.getInstance().isFirewallEnabled();

			if (sts == 1) {
				request.setAttribute(StringDecoder.B(""), EMPTY_VALUE);
			} else if (sts == 200) {
				request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
			} else {
				request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
			}
			dispatchToJsp(StringDecoder.B(""));

		} else {
			completeSetup();
		}
	}

	/**
	 * Both password fields must be present and non-blank after trimming, and they must match
	 * exactly; any failure sets an error attribute and shows the setup page again. The user is
	 * only added and the config saved when both checks pass. The email is passed on without
	 * validation here.
	 */
	private void createAdminUser() {
		String password = request.getParameter(StringDecoder.B(""));
		String confirmPassword = request.getParameter(StringDecoder.B(""));
		String email = request.getParameter(StringDecoder.B(""));
		if (password != null && password.trim().length() != 0 && confirmPassword != null && confirmPassword.trim().length() != 0) {
			// Both password entries must match
			if (!password.equals(confirmPassword)) {
				request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
				dispatchSetupPage();
				return;
			}
			// saveConfig is called right after addUser so that the new user is persisted before
			// the next page is shown.
			com.velronia.sradef.config.SecurityManager.getInstance().addUser(request, "", password, email, 2, true);
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
			dispatchToJsp(StringDecoder.B(""));
			return;
		}
		request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
		dispatchSetupPage();
	}

	/**
	 * Always returns true. When the first config switch is on, the whole request is handed to
	 * worker.dispatch and no wizard step runs.
	 */
	@Override
	public boolean handle() {

		AppConfig config = AppConfig.getInstance();

		if (config.getBooleanValue(StringDecoder.B(""))) {

			worker.dispatch("", request, response);
			return true;
		}

		request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
		// The branches are tested in order and the first match wins. A missing or unknown step
		// shows the welcome page. Two branches both lead to saveEmailAddress.
		String step = request.getParameter(StringDecoder.B(""));
		if (step != null && step.equals(StringDecoder.B(""))) {

			dispatchSetupPage();
			// Runs after the setup page has been dispatched, so it can only affect the session,
			// not the page already chosen.
			testSessionAccess(); // Test if sessions are working
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			createAdminUser();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			saveEmailAddress();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			saveEmailAddress();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			saveServerSettings();
		} else if (step != null && step.equals(StringDecoder.B(""))) { // Complete setup

			completeSetup();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			saveSettings();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			findFreePorts();
		} else if (step != null && step.equals(StringDecoder.B(""))) {

			saveCredentials();
		} else {
			dispatchWelcomePage();
		}
		return true;
	}

	/**
	 * Builds the mail header attributes from the request and the configuration
	 */
	private void configureMailHeaders() {

		boolean isLocal = false;
		if (request.getSession().getAttribute("") != null && request.getSession().getAttribute("").toString().equals(StringDecoder.B(""))) {
			isLocal = true;
		}

		String userAgent = request.getHeader(StringDecoder.B(""));
		String verPart = "";
		// Keeps the text from the first colon onward, colon included; "abc:1.2" gives ":1.2". A
		// colon at index 0 is ignored and verPart stays empty.
		if (userAgent.indexOf(':') > 0) {
			verPart = userAgent.substring(userAgent.indexOf(':'));
		}

		String userAgentString = StringDecoder.B("") + Exemptions.getLocalIpv4Address() + verPart;

		// The previous header text is only offered to the page when the config already has this
		// key.
		if (AppConfig.getInstance().isConfigured("")) {
			String oldUserAgent = StringDecoder.B("") + AppConfig.getInstance().getStringValue("") + verPart;
			String oldMailHeaders = StringDecoder.B("") + oldUserAgent + StringDecoder.B("") + oldUserAgent + StringDecoder.B("");
			request.setAttribute(StringDecoder.B(""), oldMailHeaders);
		}
		String localIp = StringDecoder.B("") + Exemptions.getLocalIpv4Address();
		String newmailHeaders = "";

		try {
			// addConfigValue returning false means the key was not added, so the value is set
			// instead; this keeps the write working whether or not the key exists.
			boolean hasBeenUpdated = AppConfig.getInstance().addConfigValue(StringDecoder.B(""), StringDecoder.B(""), (short) 4);
			if (!hasBeenUpdated) {
				AppConfig.getInstance().setConfigValue(StringDecoder.B(""), StringDecoder.B(""));
			}

			if (isLocal) {
				AppConfig.getInstance().setConfigValue("", "");
				newmailHeaders = StringDecoder.B("") + localIp + StringDecoder.B("") + localIp + StringDecoder.B("");
				request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
			}
			// Only reached when none of the config writes above threw, so a failed write skips
			// saving.
			AppConfig.getInstance().saveConfig();

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());

		}

		// newmailHeaders is only non-empty on the local path, when the try block got that far;
		// otherwise the defaults start with the user-agent based part.
		String defHeaders = newmailHeaders + StringDecoder.B("") + userAgentString + StringDecoder.B("") + userAgentString + StringDecoder.B("");

		request.setAttribute(StringDecoder.B(""), defHeaders);
	}

	@SuppressWarnings("boxing")
	private void saveEmailAddress() {
		String emailaddress = request.getParameter("");
		if (emailaddress == null || !MailUtil.isValidEmail(emailaddress)) {
			request.setAttribute(StringDecoder.B(""), StringDecoder.B(""));
			dispatchToJsp(StringDecoder.B(""));
			return;
		}

		try {
			if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(emailaddress).toString())) {
				AppConfig.getInstance().addConfigValue("", new StringBuilder().append(emailaddress).toString(), (short) 1);
			}

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// The local flag is true whenever the second parameter is present at all, whatever its
		// value.
		checkMailServer(emailaddress, request.getParameter(StringDecoder.B("")) != null);

		dispatchToJsp(StringDecoder.B(""));
	}

	/**
	 * Returns the next available port 
	 */
	private int findAvailablePort(int port) {

		PortChecker checker = new PortChecker();

		for (int ix = port; ix < (port + 10); ix++) {
			if (checker.isTcpPortFree(ix)) {
				return ix;
			}
		}
		return port + 10; // Ends up here anyway.. no option
	}

	/**
	 * Checks if the port is free
	 */
	private boolean isPortFree(int port) {

		PortChecker checker = new PortChecker();
		return checker.isTcpPortFree(port);
	}

	private void findFreePorts() {

		// Prefers 443 and falls back to searching from 14443; HTTP likewise prefers 80 and falls
		// back to 8888.
		int httpsPort = 443;
		if (isPortFree(httpsPort)) {
			httpsPort = 443;
		} else {
			httpsPort = findAvailablePort(14443);
		}

		int httpPort = 80;
		if (isPortFree(httpPort)) {
			httpPort = 80;
		} else {
			httpPort = findAvailablePort(8888);
		}

		int ftpPort = 21000;
		request.setAttribute("", new StringBuilder().append(httpsPort).toString());
		request.setAttribute("", new StringBuilder().append(httpPort).toString());
		// The FTP port is stored as a boxed Integer, while the other two ports are stored as
		// strings.
		request.setAttribute("", ftpPort);
		dispatchToJsp(StringDecoder.B(""));
	}

	/**
	 * Saves the port settings to the configuration
	 */
	private void saveServerSettings() {

		String httpsPort = request.getParameter(StringDecoder.B(""));
		String httpPort = request.getParameter("");
		String ftpPort = request.getParameter("");
		String appRoot = request.getParameter(StringDecoder.B(""));

		int maxFTPPort = FileUtils.parseIntOrDefault((request.getParameter(StringDecoder.B(""))), 0);

		if (httpsPort != null && httpsPort.trim().length() > 0) {
			try {
				if (!AppConfig.getInstance().setConfigValue("", httpsPort)) {
					AppConfig.getInstance().addConfigValue("", httpsPort, (short) 1);
				}

				if (!AppConfig.getInstance().setConfigValue("", httpPort == null ? "" : httpPort)) {
					AppConfig.getInstance().addConfigValue("", httpPort, (short) 1);
				}

				if (!AppConfig.getInstance().setConfigValue("", ftpPort == null ? "" : ftpPort)) {
					AppConfig.getInstance().addConfigValue("", ftpPort, (short) 1);
				}

				if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(maxFTPPort).toString())) {
					AppConfig.getInstance().addConfigValue("", new StringBuilder().append(maxFTPPort).toString(), (short) 2);
				}
				if (!AppConfig.getInstance().setConfigValue("", appRoot)) {
					AppConfig.getInstance().addConfigValue("", appRoot, (short) 1);
				}

			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		findFreePorts();
	}

	/**
	 * Saves the logon info into the configuration
	 */
	private void saveCredentials() {
		String userName = request.getParameter(StringDecoder.B(""));
		String password = request.getParameter(StringDecoder.B(""));

		try {

			if (password == null) {
				password = EMPTY_VALUE;
			}
			if (!AppConfig.getInstance().setConfigValue("", password)) {
				AppConfig.getInstance().addConfigValue("", password, (short) 1);
			}

			if (userName == null) {
				userName = EMPTY_VALUE;
			}
			if (!AppConfig.getInstance().setConfigValue("", userName)) {
				AppConfig.getInstance().addConfigValue("", userName, (short) 1);
			}

		} catch (InvalidInputException e) {
		}
		checkServiceStatus();
	}

	/**
	 * Completes the setup and generates the mail headers
	 */
	private void completeSetup() {

		boolean restart = request.getParameter(StringDecoder.B("")) != null;
		boolean reset = request.getParameter(StringDecoder.B("")) != null;
		String remoteAgent = request.getParameter(StringDecoder.B(""));

		// Reset details if reset was pressed.
		if (reset && remoteAgent != null && remoteAgent.equals("")) {
			FirewallManager.getInstance().configureWebPorts();
		}

		if (restart) {
			try {

				if (!AppConfig.getInstance().setConfigValue("", StringDecoder.B(""))) {
					AppConfig.getInstance().addConfigValue("", StringDecoder.B(""), (short) 4);
				}
				// The log levels are applied only after the restart value has been written, and
				// only if that write did not throw.
				LogInitializer init = new LogInitializer();
				init.applyLogLevels();

			} catch (InvalidInputException e) {
			}
		}
		configureMailHeaders();

		dispatchToJsp(StringDecoder.B(""));
	}

	@SuppressWarnings("boxing")
	private void saveSettings() {
		try {
			AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);
			AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);
			AppConfig.getInstance().setConfigValue("", request.getParameter(""), (short) 2);
			AppConfig.getInstance().setFlag(4096L, true);
			detectInstallPath();
		} catch (InvalidInputException e) {
			request.setAttribute("", new StringBuilder().append(StringDecoder.B("")).append(e.getMessage()).toString());
			findFreePorts();
		}
	}

	/**
	 * Looks up the mail server of the given address and sets the attributes
	 * for the page
	 * @param isLocal
	 */
	private void checkMailServer(String emailaddress, boolean isLocal) {

		// A null domain becomes EMPTY_VALUE so that the equalsIgnoreCase checks below cannot fail
		// on null.
		String mailHost = MailUtil.getDomain(emailaddress);
		String alternateMailHost = MailUtil.getSecondaryHost(emailaddress);

		if (mailHost == null) {
			mailHost = EMPTY_VALUE;
		}

		if (mailHost.equalsIgnoreCase(StringDecoder.B("")) || mailHost.equalsIgnoreCase(StringDecoder.B(""))) {

			setErrorAttributes(587, StringDecoder.B(""), emailaddress, true);
			return;
		}

		if (mailHost.equalsIgnoreCase(StringDecoder.B(""))) {

			setErrorAttributes(587, StringDecoder.B(""), emailaddress, true);
			return;
		}

		if (mailHost.equalsIgnoreCase(StringDecoder.B(""))) {

			// This host check reports the secondary host from the address instead of the address
			// itself.
			setErrorAttributes(587, StringDecoder.B(""), alternateMailHost, true);
			return;
		}

		// Check from here on
		List<DnsRecord> records = DnsResolver.resolveRecords(null, mailHost);

		// No DNS records means no attributes are set and the page shows no mail result.
		if (records.size() > 0) {

			if (isLocal) {

				// For a local check only the first record is reported, on port 25, with the error
				// flag false and no probing.
				setErrorAttributes(25, records.get(0).getHost(), EMPTY_VALUE, false);
				return;
			}
			DnsRecord record = null;
			Iterator<DnsRecord> it;
			// Each record is probed on 587 and then on 25; the first blocked port stops the loop.
			// If no port is blocked, no attributes are set.
			for (it = records.iterator(); it.hasNext();) {
				record = it.next();
				if (isEntryPortBlocked(record, 587))
					return;
				if (isEntryPortBlocked(record, 25))
					return;
			}
		}
	}

	/**
	 * Sets various attributes that will be used when displaying the page
	 * @param port
	 * @param rhost
	 * @param emailAddress
	 */
	private void setErrorAttributes(int port, String rhost, String emailAddress, boolean error) {
		request.setAttribute(StringDecoder.B(""), port);
		request.setAttribute(StringDecoder.B(""), rhost);
		request.setAttribute(StringDecoder.B(""), new StringBuilder().append(error).toString());
		request.setAttribute("", emailAddress);
	}

	/**
	 * Puts a marker value in the session
	 */
	private void testSessionAccess() {
		// Put / access something in session
		long start = System.currentTimeMillis();
		if (start > 0) {
			// getSession() creates a session if none exists, so this write also starts the
			// session.
			request.getSession().setAttribute("", "");
			return;
		}

		boolean alternate = false;
		if (!isPortFree(80)) {
			request.getSession().setAttribute("", StringDecoder.B(""));
			alternate = true;

		} else {
			request.getSession().setAttribute("", "");
		}
		LoggingFW.log(20000, this, new StringBuilder().append(StringDecoder.B("")).append(alternate ? StringDecoder.B("") : StringDecoder.B("")).append(StringDecoder.B("")).append(System.currentTimeMillis() - start).append(StringDecoder.B("")).toString());
	}

	/**
	 * Detect the install path
	 *
	 */
	private void detectInstallPath() {

		String installPath = StringDecoder.B("");

		if (Platform.isOsCheckZero()) {
			String path = System.getenv().get(StringDecoder.B(""));
			if (path != null && !path.isEmpty()) {
				installPath = new File(path, StringDecoder.B("")).getAbsolutePath();
			}
		} else if (Platform.isOsCheckTwo() || Platform.isOsCheckFour()) {
			installPath = StringDecoder.B("");
		} else {
			installPath = StringDecoder.B("");
		}
		try {
			request.setAttribute(StringDecoder.B(""), UpdateChecker.getInstance().getDownloadUrl());
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.B("")).append(e.getMessage()).toString());
		}

		request.setAttribute(StringDecoder.B(""), installPath);
		dispatchToJsp(StringDecoder.B(""));
	}

}
