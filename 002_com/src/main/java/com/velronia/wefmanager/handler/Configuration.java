/*
 * Serves the administrator settings screens: handle reads a submit parameter and sends the request
 * to one method. That method either copies stored settings into request attributes for a JSP, or
 * writes posted form values into the AppConfig singleton and related managers. Most save methods
 * follow one pattern: read parameters, replace missing ones, call setConfigValue and fall back to
 * addConfigValue when it returns false, apply live side effects, call saveConfig, and show the
 * result through showConfigPage. The license type from LicBean is read once per request and passed
 * as level to most actions. State shared between requests lives in singletons such as AppConfig,
 * SecurityManager, OAuthConfig and LoginWatcher, plus two static fields that throttle the admin
 * report mail.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.oauth.OAuthConfig2;
import com.velronia.oauth.OpenIdDiscovery;
import com.velronia.sradef.BootLoader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.util.LoginWatcher;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.DriverProbe;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Request handler for the settings screens; each call to handle runs one action, and the private
 * helpers share the request, response and worker fields inherited from SynaManHandler.
 */
public class Configuration extends SynaManHandler {
	/**
	 * Time in milliseconds of the last admin report attempt; it is static, so the 10-second window
	 * is shared by all instances, and its starting value of 0 means the first call always sends.
	 */
	private static long lastNotifyTime = 0L;
	/**
	 * Outcome text of the last report attempt, shown again for repeat calls inside the window; it
	 * stays null until the first attempt.
	 */
	private static String lastResultMessage;

	/**
	 * Fills request attributes with the stored settings the settings page shows, then forwards to
	 * it; it only reads and never saves. Most boolean settings become a marker string when on and
	 * an empty string when off, so the page can print the value as it is. Numbers are turned into
	 * text by concatenating them with "".
	 */
	private void showConfigPage(int level) {
		// Missing ports show as 0 here, while showPortStatus reads the same keys with a default of
		// -1.
		this.request.setAttribute("httpPort", AppConfig.getInstance().getIntValue("httpPort", 0) + "");
		this.request.setAttribute("httpPort2", AppConfig.getInstance().getIntValue("httpPort2", 0) + "");
		this.request.setAttribute("httpPortSSL", AppConfig.getInstance().getIntValue("httpPortSSL", 0) + "");
		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "false")
				.equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");

		this.request.setAttribute("", AppConfig.getInstance().getStringValue("",
				"false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");

		// When the DriverProbe check matches, this attribute carries the probed driver level
		// instead of the useFipsCiphers setting; savePortSettings runs the same check before it
		// writes useFipsCiphers.
		if (new DriverProbe().matchesProperty()) {
			this.request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode("") + new DriverProbe().probeDriverLevel());
		} else {
			this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
					.getStringValue("useFipsCiphers", "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		}

		// SMTP values, including smtpPassword, are passed to the page exactly as stored.
		this.request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		this.request.setAttribute("useAdminAsSender",
				AppConfig.getInstance().getBooleanValue("useAdminAsSender") ? StringDecoder.decode("") : "");

		this.request.setAttribute("useWebSmtp", AppConfig.getInstance().getBooleanValue("useWebSmtp")
				? StringDecoder.decode("") : "");

		// An unset value shows as 25.
		this.request.setAttribute("", AppConfig.getInstance().getIntValue("", 25) + "");

		this.request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));

		this.request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));

		// An unset security mode shows as "None", the same default saveSmtpSettings uses when the
		// parameter is missing.
		this.request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));

		this.request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));
		// The current admin user id; saveGeneralSettings compares it with the posted id to decide
		// whether to rename the account.
		this.request.setAttribute(StringDecoder.decode(""), this.worker.getUserId());

		// Bit 128 of the flags mask is the bit that saveGeneralSettings sets or clears from its
		// logSslPackets value.
		this.request.setAttribute(StringDecoder.decode(""), BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0L),
				128L) ? StringDecoder.decode("") : "");

		// The admin counts as local-only when its IP restriction equals "localhost";
		// saveGeneralSettings writes that same value or "".
		this.request.setAttribute(StringDecoder.decode(""),
				com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(this.worker.getUserId())
						.equals("localhost") ? StringDecoder.decode("")
								: "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("disableCsrfPrevention")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("")
				? StringDecoder.decode("") : "");

		this.request.setAttribute("", AppConfig.getInstance().getBooleanValue("")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("forceTLS1_2")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("denyAccessFromTor")
				? StringDecoder.decode("") : "");

		this.request.setAttribute("allowMappedDrives", AppConfig.getInstance().getBooleanValue("allowMappedDrives")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("forceNewUsersToChangePwd")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("atRestEncryption")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
				.getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))
						? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
				.getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))
						? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("BlockUserForIncorrectPasswords")
				? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
				.getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))
						? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
				.getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : 
				"");

		this.request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance()
				.getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : 
				"");

		this.request.setAttribute("allowBrowsersToSaveCredentials", AppConfig.getInstance()
				.getBooleanValue("allowBrowsersToSaveCredentials") ? StringDecoder.decode("") : "");

		this.request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		this.request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		this.request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
		this.request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
		this.request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		this.request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));

		// For the stored values 0, 1 and 2, exactly one of these three attributes is non-empty,
		// and any other value leaves all three empty. Example: harmfulExtAction 1 fills only the
		// second attribute.
		int harmfulExtAction = AppConfig.getInstance().getIntValue("harmfulExtAction", 0);
		this.request.setAttribute(StringDecoder.decode(""), harmfulExtAction == 0 ? StringDecoder.decode("") : "");
		this.request.setAttribute(StringDecoder.decode(""), harmfulExtAction == 1 ? StringDecoder.decode("") : "");
		this.request.setAttribute(StringDecoder.decode(""), harmfulExtAction == 2 ? StringDecoder.decode("") : "");

		this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		this.request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getIntValue("pwdExpirationDays", 0) + "");

		// The default of 21000 is the same default savePortSettings uses when it checks whether
		// this value changed.
		this.request.setAttribute("", AppConfig.getInstance().getIntValue("", 21000));

		// isOutOfRange turns the license level into the text "true" or "false" for the page.
		this.request.setAttribute(StringDecoder.decode(""), isOutOfRange(level) + "");

		// The server URL, client id and client secret are exposed only while OAuth is enabled;
		// otherwise only a different marker value is set.
		if (OAuthConfig.getInstance().isEnabled()) {
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			this.request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getAuthServerUrl());
			this.request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientId());
			this.request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientSecret());
		} else {
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// This attribute is added only when LicBean.isEntOrHigher is true; there is no else
		// branch, so it is absent in every other case.
		if (LicBean.getInstance().isEntOrHigher()) {
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Emails a short report with the client IP to the configured adminEmail, sends at most once
	 * per 10 seconds, and shows the outcome text. The synchronized keyword serializes calls on the
	 * same handler instance.
	 */
	private synchronized void sendAdminReport() {
		// Reuse the previous result when called again within 10 seconds
		if (System.currentTimeMillis() - this.lastNotifyTime < 10000L) {
			this.request.setAttribute(StringDecoder.decode(""), this.lastResultMessage);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// The timestamp is taken before the send, so a failed send also starts the window, and
		// repeat calls within 10 seconds see its error text.
		this.lastNotifyTime = System.currentTimeMillis();
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode(""))
				.append(ClientAddressResolver.getClientIp(this.request)).toString());

		// The same adminEmail value is passed twice to sendMailWithOptions and also goes into the
		// result text.
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		try {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(adminEmail)
					.append(StringDecoder.decode("")).toString());

			String message = new StringBuilder(StringDecoder.decode("")).append(ClientAddressResolver.getClientIp(this.request))
					.toString();
			new EmailSender().sendMailWithOptions(adminEmail, StringDecoder.decode(""), adminEmail, "", "",
					StringDecoder.decode(""), message, null, false, false, true);

			this.lastResultMessage = new StringBuilder(StringDecoder.decode("")).append(adminEmail)
					.append(StringDecoder.decode("")).toString();
			this.request.setAttribute(StringDecoder.decode(""), this.lastResultMessage);
			dispatchToJsp(StringDecoder.decode(""));
		} catch (Exception e) {
			// Any exception from building or sending the mail lands here; it is logged with its
			// message and becomes the cached failure text, so a result page is still dispatched.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());

			this.lastResultMessage = new StringBuilder(StringDecoder.decode("")).append(adminEmail)
					.append(StringDecoder.decode("")).append(e.getMessage()).toString();
			this.request.setAttribute(StringDecoder.decode(""), this.lastResultMessage);
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * The default view when no known submit value arrives. Config flag 4096 works as a one-time
	 * switch: the first call after it is set clears it, saves, and shows the port page if either
	 * the HTTP or the SSL port is positive. In every other case the folder-root list from
	 * getFolderRoots is shown.
	 */
	private void showPortStatus(int level) {
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "Home", StringDecoder.decode("") } });

		int p1 = AppConfig.getInstance().getIntValue("httpPort", -1);
		int p2 = AppConfig.getInstance().getIntValue("httpPortSSL", -1);

		// The flag is cleared and saved before anything is rendered, so the port page appears only
		// once. Example: with httpPort 8080 and no SSL port, p1 is 8080 and p2 is -1, so the port
		// page is shown; with both unset, both stay -1 and control falls through to the folder
		// view.
		if (AppConfig.getInstance().getFlag(4096L)) {
			AppConfig.getInstance().setFlag(4096L, false);
			AppConfig.getInstance().saveConfig();

			this.request.setAttribute("httpPort", p1 + "");
			this.request.setAttribute(StringDecoder.decode(""), p2 + "");

			if ((p1 > 0) || (p2 > 0)) {
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
		}

		this.request.setAttribute(StringDecoder.decode(""), getFolderRoots());
		this.request.setAttribute(StringDecoder.decode(""), isOutOfRange(level) + "");
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * It is public and static, so it can run without a request; saveSmtpSettings calls it after
	 * writing useAdminAsSender, so it reads the new value. When the flag is on, a JVM-wide system
	 * property holds adminEmail; when it is off, the property is removed, so the earlier address
	 * does not stay set.
	 */
	public static void configureGlobalSender() {
		if (AppConfig.getInstance().getBooleanValue("useAdminAsSender")) {
			System.setProperty(StringDecoder.decode(""),
					AppConfig.getInstance().getStringValue("adminEmail"));
		} else {
			System.getProperties().remove(StringDecoder.decode(""));
		}
	}

	/**
	 * Shows the two config flags, bits 1024 and 2048, that saveFlagSettings writes.
	 */
	private void showFlagSettings(int level) {
		this.request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getFlag(1024L) ? StringDecoder.decode("")
						: "");

		this.request.setAttribute(StringDecoder.decode(""),
				AppConfig.getInstance().getFlag(2048L) ? StringDecoder.decode("")
						: "");

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns true unless level lies in 2..10. Example: levels 1 and 11 give true, and levels 2
	 * and 10 give false.
	 */
	private boolean isOutOfRange(int level) {
		if ((level > 1) && (level <= 10)) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the entry named by a request parameter. With removeUser true, RequestGuard forgets
	 * it; otherwise the same string is removed from both the IP list and the user attempt list of
	 * LoginWatcher. Either way the IP attempt view is shown next.
	 */
	private void removeSelectedItem(boolean removeUser) {
		String item = this.request.getParameter("");

		if (removeUser)
			RequestGuard.getInstance().forget(item);
		else {
			// One value is tried both as an IP and as a user id, so the caller does not have to
			// say which list holds it.
			LoginWatcher.getInstance().removeIpAttempt(item);
			LoginWatcher.getInstance().removeUserAttempt(item);
		}

		showUserOrFolderPage(true);
	}

	/**
	 * Saves the proxy host, port, user and password, then configures the outbound proxy through
	 * FileUtil2 when the stored host and port can be used. Missing parameters become empty
	 * strings, so no null is written.
	 */
	private void saveProxySettings(int level) {
		String httpProxyHost = this.request.getParameter("httpProxyHost");
		String httpProxyPort = this.request.getParameter("httpProxyPort");
		String httpProxyUser = this.request.getParameter("httpProxyUser");
		String httpProxyPwd = this.request.getParameter("httpProxyPassword");

		if (httpProxyHost == null) {
			httpProxyHost = "";
		}

		// A non-numeric port such as "80a" is stored as an empty string rather than rejected, and
		// the save continues.
		if ((httpProxyPort == null) || (!FileUtil2.isNumeric(httpProxyPort)))
			httpProxyPort = "";
		if (httpProxyUser == null) {
			httpProxyUser = "";
		}
		if (httpProxyPwd == null) {
			httpProxyPwd = "";
		}
		try
		{
			// When setConfigValue returns false, the key is created with addConfigValue; the port
			// is added with code 2 and the text values with code 1, the same codes this class uses
			// for the other number and text keys.
			if (!AppConfig.getInstance().setConfigValue("httpProxyHost", httpProxyHost)) {
				AppConfig.getInstance().addConfigValue("httpProxyHost", httpProxyHost, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("httpProxyPort", httpProxyPort)) {
				AppConfig.getInstance().addConfigValue("httpProxyPort", httpProxyPort, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("httpProxyUser", httpProxyUser)) {
				AppConfig.getInstance().addConfigValue("httpProxyUser", httpProxyUser, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("httpProxyPassword", httpProxyPwd)) {
				AppConfig.getInstance().addConfigValue("httpProxyPassword", httpProxyPwd, (short) 1);
			}

			// The proxy is applied only when the stored host is non-empty and the stored port
			// reads as a number above 0; otherwise FileUtil2.configureProxy is not called.
			// Example: a host with an empty port makes no call. The third and fourth arguments are
			// always -1 and "".
			if ((AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0) && 
					(AppConfig.getInstance().getIntValue("httpProxyPort", 0) > 0)) {
				FileUtil2.configureProxy(AppConfig.getInstance()
						.getStringValue("httpProxyHost"), AppConfig.getInstance()
						.getIntValue("httpProxyPort", 0), -1, "", AppConfig.getInstance()
						.getStringValue("httpProxyUser", ""), AppConfig.getInstance()
						.getStringValue("httpProxyPassword", ""));
			}
			// If an earlier step in the try throws InvalidInputException, control jumps to the
			// catch, saveConfig is skipped, and a server error page replaces the settings page.
			AppConfig.getInstance().saveConfig();

			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showConfigPage(level);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	/**
	 * Used after the admin password changes, in place of rendering the page; an IOException from
	 * sendRedirect is only logged and nothing else is written.
	 */
	private void redirectToPage()
	{
		try {
			this.response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Asks BootLoader to restart the server, and sends the redirect after that call returns.
	 */
	private void restartServer(int level) {
		BootLoader.getInstance().restartTomcat();
		sendRedirect(StringDecoder.decode(""));
	}

	/**
	 * Shows login-attempt records: the IP list when showIps is true, otherwise the user list
	 * labelled "Users". The RequestGuard snapshot is added in both cases.
	 */
	private void showUserOrFolderPage(boolean showIps) {
		setBreadcrumbs(new String[][] { { "Home", "app" }, 
				{ StringDecoder.decode(""), 
				StringDecoder.decode("") }, { 
				StringDecoder.decode(""), StringDecoder.decode("") } });

		if (showIps) {
			this.request.setAttribute(StringDecoder.decode(""), LoginWatcher.getInstance().getIpAttemptList());
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			this.request.setAttribute(StringDecoder.decode(""), LoginWatcher.getInstance().getUserAttemptList());
			this.request.setAttribute(StringDecoder.decode(""), "Users");
		}

		this.request.setAttribute(StringDecoder.decode(""), RequestGuard.getInstance()
				.snapshot());
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Applies the general settings form. Most checkbox values are true only when the parameter is
	 * present and equals an expected value; disableCsrfPrevention only needs to be present. Admin
	 * account changes go to SecurityManager and UserManager first. Application settings then go to
	 * AppConfig and to live objects (RequestGuard, LoginWatcher and system properties) before one
	 * saveConfig.
	 */
	private void saveGeneralSettings(int level) {
		String adminPwd = this.request.getParameter(StringDecoder.decode(""));

		boolean onlyLocal = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean enableWelcomePage = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowSenderToChgAdminEmail = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean blockUserForIncorrectPwd = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowForgotPwdSettingLink = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowUserToChgAdminEmail = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean enableNativAuth = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowBrowsersToSaveCredentials = (this.request.getParameter("allowBrowsersToSaveCredentials") != null) && 
				(this.request.getParameter("allowBrowsersToSaveCredentials").equals(StringDecoder.decode("")));

		boolean disableCsrfPrevention = this.request.getParameter(StringDecoder.decode("")) != null;

		boolean rememberUserId = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowToCreateAccount = (this.request.getParameter("") != null) && 
				(this.request.getParameter("").equals(StringDecoder.decode("")));

		boolean forceTLS1_2 = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean forceNewUsersToChangePwd = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean disableAccountBasedLogins = 
				(this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean denyAccessFromTor = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean allowMappedDrives = (this.request.getParameter("allowMappedDrives") != null) && 
				(this.request.getParameter("allowMappedDrives").equals(StringDecoder.decode("")));

		boolean atRestEncryption = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean logSslPackets = (this.request.getParameter(StringDecoder.decode("")) != null) && 
				(this.request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		String admUserId = this.request.getParameter(StringDecoder.decode(""));

		// A missing parameter gives 0; a non-numeric one makes Integer.parseInt throw
		// NumberFormatException here, before any setting has changed.
		int pwdExpirationDays = this.request.getParameter(StringDecoder.decode("")) == null ? 0 
				: Integer.parseInt(this.request.getParameter(StringDecoder.decode("")));

		boolean adminModified = false;

		// The same parsing rule applies here; showConfigPage marks only the values 0, 1 and 2.
		int harmfulExtAction = this.request.getParameter(StringDecoder.decode("")) == null ? 0 
				: Integer.parseInt(this.request.getParameter(StringDecoder.decode("")));

		boolean adminPwdChanged = false;

		// A blank or whitespace-only password leaves the current password unchanged.
		if ((adminPwd != null) && (adminPwd.trim().length() > 0)) {
			com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(worker.getUserId(), adminPwd, 
					"");

			adminModified = true;
			adminPwdChanged = true;
		}

		// The account is renamed when the posted id differs, ignoring case. SecurityManager and
		// UserManager are both updated and UserManager is saved, then the worker gets the new id
		// so the IP restriction check below looks up the renamed account.
		if ((admUserId != null) && (!admUserId.equalsIgnoreCase(worker.getUserId()))) {
			com.velronia.sradef.config.SecurityManager.getInstance().modifyUserId(worker.getUserId(), 
					admUserId);

			UserManager.getInstance().alterUserName(worker.getUserId(), admUserId);
			UserManager.getInstance().save();

			adminModified = true;

			this.worker.setUserId(admUserId);
		}

		// The restriction is written only when the stored state differs from the posted one.
		// Example: a stored "localhost" with onlyLocal false is changed to "".
		if (com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(this.worker.getUserId())
				.equals("localhost") != onlyLocal)
		{
			com.velronia.sradef.config.SecurityManager.getInstance().alterIPRestriction(
					this.worker.getUserId(), onlyLocal ? "localhost" : "");

			adminModified = true;
		}

		// SecurityManager is saved once, and only when at least one of the three admin changes
		// happened.
		if (adminModified) {
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}

		// This is computed before the writes below, so it compares the old stored values with the
		// posted ones; it is true when allowMappedDrives or forceTLS1_2 changes, and it decides
		// which message is shown.
		boolean uiChanged = (AppConfig.getInstance().getBooleanValue("allowMappedDrives") != allowMappedDrives) || 
				(AppConfig.getInstance().getBooleanValue("forceTLS1_2") != forceTLS1_2);
		try
		{
			// For these keys, a false return from setConfigValue means the key is added with code
			// 4, the code this class uses for every boolean key.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(enableWelcomePage).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(enableWelcomePage).toString(), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(allowSenderToChgAdminEmail).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(allowSenderToChgAdminEmail).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(allowForgotPwdSettingLink).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(allowForgotPwdSettingLink).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(allowUserToChgAdminEmail).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(allowUserToChgAdminEmail).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(enableNativAuth).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(enableNativAuth).toString(), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("allowBrowsersToSaveCredentials", new StringBuilder().append(allowBrowsersToSaveCredentials).toString())) {
				AppConfig.getInstance().addConfigValue("allowBrowsersToSaveCredentials", new StringBuilder()
						.append(allowBrowsersToSaveCredentials).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("disableCsrfPrevention", new StringBuilder().append(disableCsrfPrevention).toString())) {
				AppConfig.getInstance().addConfigValue("disableCsrfPrevention", new StringBuilder()
						.append(disableCsrfPrevention).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(rememberUserId).toString())) {
				AppConfig.getInstance().addConfigValue("", new StringBuilder()
						.append(rememberUserId).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(disableAccountBasedLogins).toString())) {
				AppConfig.getInstance().addConfigValue("", new StringBuilder()
						.append(disableAccountBasedLogins).toString(), (short) 4);
			}

			// These calls use the three-argument setConfigValue, which takes the code directly,
			// and have no addConfigValue fallback.
			AppConfig.getInstance().setConfigValue("denyAccessFromTor", new StringBuilder().append(denyAccessFromTor).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("harmfulExtAction", new StringBuilder().append(harmfulExtAction).toString(), 
					(short) 2);

			AppConfig.getInstance().setConfigValue("pwdExpirationDays", new StringBuilder().append(pwdExpirationDays).toString(), 
					(short) 2);

			AppConfig.getInstance().setConfigValue("allowMappedDrives", new StringBuilder().append(allowMappedDrives).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("forceNewUsersToChangePwd", new StringBuilder().append(forceNewUsersToChangePwd).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("atRestEncryption", new StringBuilder().append(atRestEncryption).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("forceTLS1_2", new StringBuilder().append(forceTLS1_2).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("BlockUserForIncorrectPasswords", new StringBuilder().append(blockUserForIncorrectPwd).toString(), 
					(short) 4);

			AppConfig.getInstance().setConfigValue("", new StringBuilder().append(allowToCreateAccount).toString(), 
					(short) 4);

			// Only bit 128 of flags is set or cleared, through BitUtils; showConfigPage reads the
			// same bit back with hasBits.
			long flags;
			if (logSslPackets)
				flags = BitUtils.setBits(AppConfig.getInstance().getLongValue("flags", 0L), 128L);
			else {
				flags = BitUtils.clearBits(AppConfig.getInstance().getLongValue("flags", 0L), 128L);
			}
			AppConfig.getInstance().setConfigValue("flags", new StringBuilder().append(flags).toString(), (short) 2);

			// RequestGuard.setDebug gets the denyAccessFromTor value read back from AppConfig,
			// which is the value just written above.
			RequestGuard.setDebug(AppConfig.getInstance().getBooleanValue("denyAccessFromTor"));

			// LoginWatcher is switched right away to the posted value.
			LoginWatcher.getInstance().setEnabled(blockUserForIncorrectPwd);

			// The property holds the inverse of disableCsrfPrevention, as "true" or "false".
			System.setProperty(StringDecoder.decode(""), new StringBuilder().append(!disableCsrfPrevention).toString());

			// This property is set to an empty string when browsers may save credentials, and to
			// another value otherwise.
			System.setProperty(StringDecoder.decode(""), AppConfig.getInstance()
					.getBooleanValue("allowBrowsersToSaveCredentials") ? "" 
							: StringDecoder.decode(""));
			AppConfig.getInstance().saveConfig();
			if (uiChanged) {
				this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			else {
				this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			// This only obtains the SettingsStore singleton and discards the result, so any effect
			// comes from getInstance itself.
			if (atRestEncryption) {
				SettingsStore.getInstance();
			}
			// After a password change the browser is redirected instead of being shown the
			// settings page.
			if (adminPwdChanged) 
				redirectToPage();
			else
				showConfigPage(level);
		} catch (InvalidInputException e) {
			// An InvalidInputException from AppConfig skips saveConfig, but any SecurityManager
			// changes saved above stay saved.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}

	/**
	 * Entry point for every request to this handler. super.handle runs first, then a default title
	 * and breadcrumbs are set (showPortStatus and showUserOrFolderPage overwrite some of them),
	 * and the license type is read once as level. The submit parameter picks one action by
	 * equality, in a fixed order; a null or unknown value goes to showPortStatus. It always
	 * returns true.
	 */
	@Override
	public boolean handle()
	{
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "Home", "app" }, 
				{ StringDecoder.decode(""), 
				StringDecoder.decode("") } });

		int level = LicBean.getInstance().getLicType();

		String submitName = this.request.getParameter(StringDecoder.decode(""));

		this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		this.request.setAttribute(StringDecoder.decode(""), new Integer(level));
		this.request.setAttribute(StringDecoder.decode(""), level < 3 ? "" : "");

		// Levels below 3 get a marker value here; higher levels get an empty string.
		this.request.setAttribute(StringDecoder.decode(""), 
				level < 3 ? StringDecoder.decode("") : "");

		// Each branch repeats the null check, so a missing parameter fails every comparison and
		// reaches the final else.
		if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			showConfigPage(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			savePortSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			saveSmtpSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			saveGeneralSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			saveProxySettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			sendAdminReport();
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			showUserOrFolderPage(true);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			showUserOrFolderPage(false);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			// These two submit values share removeSelectedItem and differ only in which store is
			// cleared.
			removeSelectedItem(false);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			removeSelectedItem(true);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			saveOAuthSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			showFlagSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			saveFlagSettings(level);
		} else if (submitName != null && submitName.equals(StringDecoder.decode(""))) {
			restartServer(level);
		} else {
			showPortStatus(level);
		}

		return true;
	}

	/**
	 * Saves the OpenID settings, but only when isEe passes; otherwise a message is set and the
	 * page is shown with nothing changed. When OAuth is enabled, the server URL must pass
	 * OpenIdDiscovery and a client id must be given. The URL, id and secret are stored only if no
	 * error text was collected.
	 */
	private void saveOAuthSettings(int level) {
		if (!isEe()) {
			this.request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));

			showConfigPage(level);
			return;
		}

		String openidServerUrl = this.request.getParameter(StringDecoder.decode(""));
		String openidClientId = this.request.getParameter(StringDecoder.decode(""));
		String openidClientSecret = this.request.getParameter(StringDecoder.decode(""));

		boolean enableOauth_OID = this.request.getParameter(StringDecoder.decode("")) != null;
		StringBuffer errorMsg = new StringBuffer();

		// The enabled flag is set on the singleton before validation, so it changes in memory even
		// when validation fails and saveOAuthConfig is skipped.
		OAuthConfig.getInstance().setEnabled(enableOauth_OID);

		if (enableOauth_OID)
		{
			// Discovery checks the URL; the endpoints it returns are only logged and are not
			// stored here.
			if ((openidServerUrl != null) && (!openidServerUrl.isEmpty()))
				try
				{
					OAuthConfig2 discovered = new OpenIdDiscovery().discover(openidServerUrl);

					LoggingFW.log(20000, this, 
							new StringBuilder(StringDecoder.decode("")).append(discovered.getAuthorizationEndpoint()).toString());

					LoggingFW.log(20000, this, 
							new StringBuilder(StringDecoder.decode("")).append(discovered.getUserInfoEndpoint()).toString());
				}
				catch (VelroniaException e) {
					// Each known error code adds its own text after a common prefix, and any other
					// code adds nothing; the exception message is appended in every case. Example:
					// code 1000003 also puts the code number itself into the text.
					String errMsg = StringDecoder.decode("");
					if (e.getErrorCode() == 0) {
						errMsg = new StringBuilder(String.valueOf(errMsg)).append(StringDecoder.decode("")).toString();
					}
					else if (e.getErrorCode() == 1000002) {
						errMsg = new StringBuilder(String.valueOf(errMsg))
								.append(StringDecoder.decode("")).toString();
					}
					else if (e.getErrorCode() == 1000001) {
						errMsg = new StringBuilder(String.valueOf(errMsg))
								.append(StringDecoder.decode("")).toString();
					}
					else if (e.getErrorCode() == 1000003) {
						errMsg = new StringBuilder(String.valueOf(errMsg)).append(StringDecoder.decode(""))
								.append(e.getErrorCode()).append(StringDecoder.decode("")).toString();
					}
					else if (e.getErrorCode() == 101) {
						errMsg = new StringBuilder(String.valueOf(errMsg)).append(StringDecoder.decode(""))
								.toString();
					}
					else if (e.getErrorCode() == 102) {
						errMsg = new StringBuilder(String.valueOf(errMsg)).append(StringDecoder.decode("")).toString();
					}

					errorMsg.append(StringDecoder.decode("")).append(errMsg).append(e.getMessage())
					.append(StringDecoder.decode(""));
				}
			else {
					errorMsg.append(StringDecoder.decode(""));
				}
			// A client id made only of spaces counts as missing, because it is trimmed first.
			if ((openidClientId == null) || (openidClientId.trim().length() == 0))
			{
				errorMsg.append(StringDecoder.decode(""));
			}

			// All three values are set together, or none of them is.
			if (errorMsg.length() == 0) {
				OAuthConfig.getInstance().setAuthServerUrl(openidServerUrl);
				OAuthConfig.getInstance().setClientId(openidClientId);
				OAuthConfig.getInstance().setClientSecret(openidClientSecret);
			}
			else {
				this.request.setAttribute(StringDecoder.decode(""), errorMsg.toString());
			}

		}

		// The config is saved only when errorMsg is empty; with OAuth disabled it is always empty,
		// so a disable request always saves.
		if (errorMsg.length() == 0) { OAuthConfig.getInstance().saveOAuthConfig();

		this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		showConfigPage(level);
	}

	/**
	 * Saves the SMTP and admin email settings, refreshes the global sender property, and
	 * re-renders the page. The two checkbox fields only need to be present, and a missing
	 * smtpSecurity becomes "None".
	 */
	private void saveSmtpSettings(int level) {
		String adminEmailAddr = this.request.getParameter("adminEmail");
		String smtpServer = this.request.getParameter("smtpServer");
		String smtpPort = this.request.getParameter("");
		String smtpUserName = this.request.getParameter("");
		String smtpPassword = this.request.getParameter("smtpPassword");
		String smtpSecurity = this.request.getParameter("smtpSecurity");

		boolean useAdminAsSender = this.request.getParameter("useAdminAsSender") != null;
		boolean useWebSmtp = this.request.getParameter("useWebSmtp") != null;

		if (smtpSecurity == null) {
			smtpSecurity = "None";
		}
		try
		{
			// StringBuilder.insert with a null String inserts "null", so a missing adminEmail
			// parameter is stored as the text "null".
			if (!AppConfig.getInstance().setConfigValue("adminEmail", new StringBuilder().insert(0, adminEmailAddr).toString())) {
				AppConfig.getInstance().addConfigValue("adminEmail", new StringBuilder().insert(0, adminEmailAddr).toString(), (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("useAdminAsSender", new StringBuilder()
					.append(useAdminAsSender).toString())) {
				AppConfig.getInstance().addConfigValue("useAdminAsSender", new StringBuilder()
						.append(useAdminAsSender).toString(), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("useWebSmtp", new StringBuilder().append(useWebSmtp).toString())) {
				AppConfig.getInstance().addConfigValue("useWebSmtp", new StringBuilder()
						.append(useWebSmtp).toString(), (short) 4);
			}

			// These keys are written with setConfigValue only, without the addConfigValue fallback
			// used for the keys above, and null parameters are passed through unchanged.
			AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);

			AppConfig.getInstance().setConfigValue("", smtpPort);

			AppConfig.getInstance().setConfigValue("", smtpUserName);

			AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);

			AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);

			// This must come after the useAdminAsSender write so it reads the new value, and it
			// runs before saveConfig.
			configureGlobalSender();

			AppConfig.getInstance().saveConfig();
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showConfigPage(level);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError(); return;
		}
	}

	/**
	 * Sets flag bits 1024 and 2048 according to whether each parameter is present, saves, marks
	 * success and re-renders; it has no error handling of its own.
	 */
	private void saveFlagSettings(int level)
	{
		AppConfig.getInstance().setFlag(1024L, this.request.getParameter(StringDecoder.decode("")) != null);

		AppConfig.getInstance().setFlag(2048L, this.request.getParameter(StringDecoder.decode("")) != null);

		AppConfig.getInstance().saveConfig();
		markConfigSavedSuccessfully();
		showConfigPage(level);
	}

	/**
	 * Saves the ports and related switches. All three HTTP ports must pass FileUtil2.isNumeric, or
	 * nothing is written and an error attribute is set. changed records whether a port or the FIPS
	 * switch moved, and it picks the message shown.
	 */
	private void savePortSettings(int level) {
		String httpPort = this.request.getParameter("httpPort");
		String httpPort2 = this.request.getParameter("httpPort2");
		String httpPortSSL = this.request.getParameter("httpPortSSL");
		String platformSerialPortId = this.request.getParameter("");

		boolean onlyLocal = this.request.getParameter(StringDecoder.decode("")) != null;
		boolean useFips = this.request.getParameter(StringDecoder.decode("")) != null;

		boolean enableWindowsClient = this.request.getParameter("") != null;if ((!FileUtil2.isNumeric(httpPort)) || 
				(!FileUtil2.isNumeric(httpPort2)) || 
				(!FileUtil2.isNumeric(httpPortSSL))) {
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			showConfigPage(level);
			return;
		}

		boolean changed = false;
		// platformSerialPortId is not covered by the isNumeric check, so a missing or non-numeric
		// value makes Integer.parseInt throw NumberFormatException here, before anything is
		// written. Example: a stored httpPort of 8080 with a posted "8443" sets changed.
		if ((AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(httpPort)) || 
				(AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(httpPort2)) || 
				(AppConfig.getInstance().getLongValue("", 21000L) != Integer.parseInt(platformSerialPortId)) || 
				(AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(httpPortSSL))) {
			changed = true;
		}
		try
		{
			AppConfig.getInstance().setConfigValue("httpPort", httpPort);
			AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
			AppConfig.getInstance().setConfigValue("httpPortSSL", httpPortSSL);
			// This value is written through the three-argument setConfigValue with code 2, so no
			// fallback is used.
			AppConfig.getInstance().setConfigValue("", platformSerialPortId, (short) 2);
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), new StringBuilder().append(onlyLocal).toString())) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), new StringBuilder()
						.append(onlyLocal).toString(), (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().append(enableWindowsClient).toString())) {
				AppConfig.getInstance().addConfigValue("", new StringBuilder()
						.append(enableWindowsClient).toString(), (short) 4);
			}
			// The FIPS switch is written only when the DriverProbe check does not match, the same
			// check showConfigPage uses; a different value also sets changed.
			if (!new DriverProbe().matchesProperty()) {
				if (AppConfig.getInstance().getBooleanValue("useFipsCiphers") != useFips) {
					changed = true;
				}
				AppConfig.getInstance().setConfigValue("useFipsCiphers", new StringBuilder().append(useFips).toString(), 
						(short) 4);
			}

			AppConfig.getInstance().saveConfig();

			// After the save, a new LogInitializer is asked to schedule its init.
			new com.velronia.wefmanager.util.LogInitializer().scheduleInit();
			if (changed)
				this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			else {
				this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			showConfigPage(level);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	
	/**
	 * Builds the list of folder roots for the default view from the UserManager folders. A path of
	 * the form "x:\..." is cut to its drive in upper case, so "d:\data\in" becomes "D:\"; other
	 * paths stay whole. The list is sorted, and entries that start with an already kept entry are
	 * removed.
	 */
	private List<String> getFolderRoots()
	{
		List roots = new ArrayList();
		List folders = UserManager.getInstance().getFolders();
		for (int i = 0; i < folders.size(); i++) {
			String path = ((FolderHolder)folders.get(i)).getPath();
			// The length check keeps charAt(2) in range, so a path such as "d:" is kept as it is.
			if ((path.length() > 2) && (path.charAt(1) == ':') && (path.charAt(2) == '\\')) { 
				path = path.substring(0, 3).toUpperCase();
			}
			roots.add(path);
		}

		// ret and roots refer to the same list, so removing through ret also shortens roots.
		List ret = roots;
		Collections.sort(roots);

		// Drop every entry that starts with the last kept entry
		int i = 0;
		String prevPath = StringDecoder.decode("");
		// i moves forward only when an entry is kept; after a removal, the next entry shifts into
		// index i. Example: with the sorted list ["C:\", "C:\", "D:\"], once the first "C:\" is
		// kept, the second is removed and "D:\" becomes the new prefix.
		while (ret.size() > i) {
			if (((String)roots.get(i)).startsWith(prevPath)) {
				ret = roots;
				ret.remove(i);
			} else {
				prevPath = (String)roots.get(i++);
				ret = roots;
			}
		}
		// When the list ends up empty, the first root from File.listRoots is returned instead.
		if (roots.size() == 0) {
			roots.add(File.listRoots()[0].getAbsolutePath());
		}
		return roots;
	}
}
