package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.DiscoveryReporter;

import unnamed.StringDecoder;

/**
 * <p>
 * Description: Discovery related tasks
 * </p>
 */

public class Discovery extends SynaManHandler {

	private static final String className = "com.velronia.wefmanager.handler.Discovery";

	/** Public IP Address from the last successful lookup */
	public static String lastPublicIP = "";

	public static long lastFetchedTime = 0L;

	/** Public IP type indicating whether the IP is static or dynamic. */
	public static String lastPublicIPType;

	public static final String CV_DISCOVERY_DOMAIN = "discoveryDomain";

	public static final String CV_DISCOVERY_ID = "discoveryID";

	public static final String CV_DISCOVERY_PORT = "discoveryPort";

	public static final String CV_DISCOVERY_WIZ_COMPLETE = "discWizardCompleted";

	public static final String CV_DISCOVERY_HOST = "DiscoveryHost";

	private void resetDiscovery() {
		String domain = AppConfig.getInstance().getStringValue(CV_DISCOVERY_DOMAIN);
		String discoveryID = AppConfig.getInstance().getStringValue(CV_DISCOVERY_ID);
		String discoveryHost = getDiscoveryHost() + StringDecoder.decode("") + domain + StringDecoder.decode("") + discoveryID;

		try {
			String xmlString = FileUtil2.fetchUrl(discoveryHost);
			XmlConfig xml = new XmlConfig(xmlString);
			if (!xml.isLoaded()) {
				displayError(StringDecoder.decode(""),
						StringDecoder.decode(""));
			} else {

				// Evaluate the return value
				String status = xml.getNodeValue(StringDecoder.decode(""));
				if (status.equals(StringDecoder.decode(""))) {

					// Successfully deleted
					// Let's remove the config in the conf file for discovery, and display Wizard again
					AppConfig.getInstance().setConfigValue(CV_DISCOVERY_DOMAIN, "");
						AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID, "");
					AppConfig.getInstance().setConfigValue(CV_DISCOVERY_WIZ_COMPLETE, "false");
					AppConfig.getInstance().saveConfig();

					displayError(StringDecoder.decode(""),
							StringDecoder.decode(""));
				} else {
					LoggingFW
							.log(40000,
									this,
									StringDecoder.decode(""));

					displayError(StringDecoder.decode(""),
							StringDecoder.decode(""));
				}
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayError(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayError(
					StringDecoder.decode(""),
					StringDecoder.decode(""));
		}

	}

	/**
	 * Checks whether the public IP is static or dynamic, and dispatches to the
	 * result page
	 */
	public void checkForStaticDynamic() {
		StringBuffer pubIP = new StringBuffer();
		StringBuffer pubIPType = new StringBuffer();
		if (!getPublicIPType(pubIP, pubIPType)) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {

				String baseURL = StringDecoder.decode("") + pubIP.toString() + buildPortSuffix();
			request.setAttribute(StringDecoder.decode(""), baseURL);
			request.setAttribute(StringDecoder.decode(""), pubIP.toString());
			request.setAttribute(StringDecoder.decode(""), pubIPType.toString());
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Displays initial page
	 */
	private void showWizard() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Shows when the discover-ability of this host is already set-up.
	 */
	private void showDomainStatus() {

			String build2BeDisplayed = StringDecoder.decode("") + AppConfig.getInstance().getStringValue(CV_DISCOVERY_DOMAIN) + StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), build2BeDisplayed);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Gets the public IP address (static or dynamic) of the machine. The value retrieved is cached for 2 minutes for future
	 * calls. <BR>
	 * The address and its type are obtained from a service on the discovery host and read through <I>XmlConfig</I>.
	 * 
	 * @param pubIP Pub IP passed in the form of a StringBuffer
	 * @param pubIPType Pub IP type passed in the form of a StringBuffer
	 * @return Whether IP Address has been detected or not.
	 */
	public static boolean getPublicIPType(StringBuffer pubIP, StringBuffer pubIPType) {

		// If IP address is cached and cache is not expired; then return the cached value
		long currentTime = System.currentTimeMillis();
		if (lastFetchedTime > currentTime - 2 * 60 * 1000l && lastPublicIP != null && FileUtil2.isIpAddress(lastPublicIP)) {
			pubIP.append(lastPublicIP);
			pubIPType.append(lastPublicIPType);
			return true;
		}

		String serviceIP = Discovery.getDiscoveryHost() + StringDecoder.decode("");
		String ip = "Unknown";
		String ipType = "";
		try {
			LoggingFW.log(10000, className, StringDecoder.decode(""));
			String xmlString = FileUtil2.fetchUrl(serviceIP);
			XmlConfig xml = new XmlConfig(xmlString);
			if (xml.isLoaded()) {
				ip = xml.getNodeValue(StringDecoder.decode(""));
				ipType = xml.getNodeValue(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			// If requested service is not available; then don't display it as an error. Simply ignore it and log it.
			LoggingFW.log(40000, className, e.getMessage());
		}

		// Return path if could not get the IP
		if (ip.equals("Unknown")) {
			return false;
		}

		// Save the values in static variables so that they can be used if the IP Addr is fetched again for some other reason
		lastPublicIP = ip;
		lastPublicIPType = ipType;
		lastFetchedTime = System.currentTimeMillis();

		// caller gets pub IP as pubIP.toString()
		pubIP.append(ip);
		pubIPType.append(ipType);
		return true;
	}

	/**
	 * Returns the host at which discovery of this instance must be registered
	 */
	public static String getDiscoveryHost() {
		return AppConfig.getInstance().getStringValue(CV_DISCOVERY_HOST, "http://discovery-service.example/");
	}

	/**
	 * Handles the request
	 */
	@Override
	public boolean handle() {

		super.handle();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		boolean wizardCompleted = AppConfig.getInstance().getBooleanValue(CV_DISCOVERY_WIZ_COMPLETE);
		String action = request.getParameter(StringDecoder.decode(""));
		if (wizardCompleted) {
			if (action != null && action.equals(StringDecoder.decode(""))) {
				resetDiscovery();
			} else {
				showDomainStatus();
			}
		} else {
			if (action != null && action.equals(StringDecoder.decode(""))) {
				checkForStaticDynamic();
			} else if (action != null && action.equals(StringDecoder.decode(""))) {
				showHostname();
			} else if (action != null && action.equals(StringDecoder.decode(""))) {
				checkDomainName();
			}

			else if (action != null && action.equals(StringDecoder.decode(""))) {
				resetDiscovery();
			} else {
				showWizard();
			}
		}
		return true;
	}

	/**
	 * Builds the port to be appended to the final URL.
	 */
	private String buildPortSuffix() {

		int httpPort = AppConfig.getInstance().getIntValue("httpPort", -1);
		int httpPort2 = AppConfig.getInstance().getIntValue("httpPort2", -1);

		// Deal with it in case values have not been set
		if (httpPort <= 0) {
			httpPort = 100000;
		}
		if (httpPort2 <= 0) {
			httpPort2 = 100000;
		}

		// If neither port is set, then do not display any port value in the
		// domain
		if (httpPort == 100000 && httpPort2 == 100000) {
			return "";
		}

		// The lower of the two ports is used; port 80 is not displayed in the URL
		if (httpPort < httpPort2) {
			if (httpPort == 80) {
				return "";
			} else {
				return StringDecoder.decode("") + httpPort;
			}
		}

		if (httpPort2 == 80) {
			return "";
		} else {
			return StringDecoder.decode("") + httpPort2;
		}
	}

	/**
	 * Checks the domain name for availability. If not available, presents the form with appropriate error message; otherwise,
	 * proceeds with registration.
	 */
	private void checkDomainName() {

		// If domain is empty then show 2nd page again
		String domainName = request.getParameter(StringDecoder.decode(""));
		if (domainName == null || domainName.trim().length() == 0 || domainName.trim().indexOf(' ') >= 0) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			showHostname();
			return;
		}

		// Checks if the name already exists. Make a web service call
		String lookupDNSHost = Discovery.getDiscoveryHost() + StringDecoder.decode("")
				+ domainName;
		try {

			// Call the web service
			String xmlString = FileUtil2.fetchUrl(lookupDNSHost);
			XmlConfig xml = new XmlConfig(xmlString);
			if (!xml.isLoaded()) {
				displayError(StringDecoder.decode(""),
						StringDecoder.decode(""));
			} else {

				// Evaluate the return value
				String status = xml.getNodeValue("status");
				if (status.equals(StringDecoder.decode(""))) {

					// Registration available, register this host
					registerDiscovery(domainName);
				} else {

					// Show error
					request.setAttribute(StringDecoder.decode(""),
							StringDecoder.decode(""));
					showHostname();
				}
			}
		} catch (VelroniaException e) {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Shows the form where user can enter the host name and check its availability.
	 */
	private void showHostname() {
		String hostname = Exemptions.getHostNameQuietly();
		if (hostname == null || hostname.trim().length() == 0) {
			hostname = StringDecoder.decode("");
		}
		int pos = hostname.indexOf('.');
		if (pos >= 0) {
			hostname = hostname.substring(0, pos);
		}
		String defaultDomainName = FileUtil2.replace(hostname,
				"", "");
		request.setAttribute(StringDecoder.decode(""), defaultDomainName);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Registers this host with the discovery service
	 * 
	 * @param domainName domain name to register
	 */
	private void registerDiscovery(String domainName) {

		// Get the port to be registered
		int port = 80;
		String host = request.getHeader(StringDecoder.decode(""));
		if (host.indexOf(':') > 0) {
			port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
		}

		// Build URL and call
		String localIP = FileUtil2.getLocalIP();
		String lookupDNSHost = Discovery.getDiscoveryHost() + StringDecoder.decode("") + localIP
				+ StringDecoder.decode("") + port + StringDecoder.decode("") + domainName;
		try {

			// Call the web service
			String xmlString = FileUtil2.fetchUrl(lookupDNSHost);
			XmlConfig xml = new XmlConfig(xmlString);

			String status = xml.getNodeValue(StringDecoder.decode(""));
			String discoveryID = xml.getNodeValue(StringDecoder.decode(""));
			String errorMsg = xml.getNodeValue("message");
			if (status.equals(StringDecoder.decode(""))) {

				// Save these values in the application configuration
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID, discoveryID)) {
					AppConfig.getInstance().addConfigValue(CV_DISCOVERY_ID, discoveryID,
							(short) 1);
				}
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_WIZ_COMPLETE,
						StringDecoder.decode(""))) {
					AppConfig.getInstance().addConfigValue(CV_DISCOVERY_WIZ_COMPLETE,
							StringDecoder.decode(""),
							(short) 4);
				}
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_DOMAIN, domainName)) {
					AppConfig.getInstance().addConfigValue(CV_DISCOVERY_DOMAIN, domainName,
							(short) 1);
				}
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_PORT, ""
						+ port)) {
					AppConfig.getInstance().addConfigValue(CV_DISCOVERY_PORT, "" + port,
							(short) 2);
				}

				// Save config to a file
				AppConfig.getInstance().saveConfig();

				// Show JSP
				showDomainStatus();
				DiscoveryReporter.getInstance().runScheduledTask(false);

			} else if (status.equals("false")) {
				displayError(
						StringDecoder.decode(""),
						StringDecoder.decode("")
								+ errorMsg);
			} else {
				displayInternalServerError();
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}

}
