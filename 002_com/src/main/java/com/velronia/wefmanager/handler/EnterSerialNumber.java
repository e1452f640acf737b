package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.LicenseKeyGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.v.LicenseRenewal;
import com.velronia.wefmanager.util.LicenseChecker2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class EnterSerialNumber extends SynaManHandler {

	private static final String regCodeKey = "regCode";

	private static final String prevDateKey = "prevDate";

	private static final String manualPage = "RegSerialManual.jsp";

	private static final String revokePage = "RegSerialRevoke.jsp";

	private static final String blankValue = "";

	private void saveRegistration(String company, String key, int userCount) {
		try {
			LicenseRenewal renewal = new LicenseRenewal();
			
			// In license state 2, flag bit 8 is cleared for a user count of 0 and set otherwise
			long flags = AppConfig.getInstance().getLongValue("flags", 0L);
			if (renewal.getLicenseState() == 2) {
				if (userCount == 0){
					flags = BitUtils.clearBits(flags, 8L);
				}else{
					flags = BitUtils.setBits(flags, 8L);
				}
				AppConfig.getInstance().setConfigValue("flags",
						flags + "", (short) 2);
			}

			// Save company, key and user count
			AppConfig.getInstance().setConfigValue("company", company,
					(short) 1);
			AppConfig.getInstance().setConfigValue("", key,
					(short) 1);
			AppConfig.getInstance().setConfigValue("userCount", userCount + "",
					(short) 2);

			AppConfig.getInstance().saveConfig();

			// Update the license when ready
			LicBean.getInstance().update();

			// Dispatch back to the licensingPage
			worker.forward(StringDecoder.decode(""), request, response);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayInternalServerError();
		}

	}

	/**
	 * Handles verify regCode operation
	 */
	private void verifyRegCode() {

		LicenseKeyGenerator keyGen = new LicenseKeyGenerator();

		// Extract the values and recreate the License Key
		String serialKey = request.getParameter(StringDecoder.decode(""));
		int receivedRegCode = Integer.parseInt(request.getParameter(regCodeKey));

		// If key is null then display Error.
		if (serialKey == null || serialKey.isEmpty()) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			dispatchToJsp(manualPage);
			return;
		}

		// Validate the Key. Then reconstruct the registration code and compare it with the
		// value received
		StringBuffer company = new StringBuffer(), key = new StringBuffer(),
		extension = new StringBuffer(), userCount = new StringBuffer(), comment = new StringBuffer();
		int retCode = keyGen.parseKey(serialKey, company, key, extension, userCount, comment);
		if (retCode != 1) {

			// Tell the user that Key is bad.
			LoggingFW.log(40000, this, StringDecoder.decode(""));

			// Error Page
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			dispatchToJsp(manualPage);
			return;
		}

		// Generate this key and compare with the regCode
		int regKey = (company.toString() + key.toString() + extension.toString() + StringDecoder.decode("")).hashCode();
		if (regKey < 0) {
			regKey = regKey * -1;
		}

		// If matches then save the registration
		if (receivedRegCode == regKey) {
			saveRegistration(company.toString(), key.toString(), Integer.parseInt(userCount.toString()));
			return;
		}

		// If registration code is not matching, then ask
		request.setAttribute("errorMsg", StringDecoder.decode(""));
		dispatchToJsp(manualPage);
	}

	@Override
	public boolean handle() {
		String operation = request.getParameter(StringDecoder.decode(""));

		if (operation != null && operation.equals(StringDecoder.decode(""))) {
			verifyRegCode();
		} else {
			registerSerialNum();
		}
		return true;
	}

	/**
	 * Register the Serial Number [License Key] and validate with license server.
	 */
	public void registerSerialNum() {

		// Values entered by the user
		String licType = request.getParameter("company");
		String licKey = request.getParameter("");
		String uc = request.getParameter("") == null ? "0" : request
				.getParameter("");
		if (licType == null) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		int userCount = Integer.parseInt(uc);

		// Validate the License Key
		LicenseChecker2 lChkr = new LicenseChecker2();
		int crResult = lChkr.checkKey(licKey, licType, userCount);

		// Invalid key
		if (crResult == 0) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Key has expired
		long msgsDue = lChkr.getExpiryTime(licKey, true);
		if (msgsDue > 0 && msgsDue < System.currentTimeMillis()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Verify Registration [licKey] through License Server (Main or Alt, or both)
		boolean dontDebug = request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals("1");
		// When set, the license server is not contacted
		boolean contactLic = System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));
		if (crResult != 2 && crResult != 3 || lChkr.isKeyValid(licKey) || lChkr.isFallbackUsed()) {
			contactLic = true;
		}
		boolean registered = contactLic;
		int licServerResp = 1;

		// Register with primary license server
		if (!contactLic) {

			// Register Key with License Server.
			licServerResp = checkLicenseServer(true, licType, licKey, dontDebug);

			// If license server was not available; then check with alternate
			if (licServerResp == -20) {
				licServerResp = checkLicenseServer(false, licType, licKey, dontDebug);
			}

			registered = licServerResp == 1;
		}

		// Persist the LICENSE TYPE and the Registration Key as App Config Value
		if (registered) {
			saveRegistration(licType, licKey, userCount);
		} else if (licServerResp == 2) {

			dispatchToJsp(revokePage);
			return;

		} else if (licServerResp == -20) {

			LicenseKeyGenerator keyGen = new LicenseKeyGenerator();
			String regCode = keyGen.generateKey(licType, licKey, 0, 2, true);
			request.setAttribute(StringDecoder.decode(""), regCode);
			dispatchToJsp(manualPage);

		} else {
			// Quit, License Server says NOT VALID
			LoggingFW.log(40000, this, StringDecoder.decode("") + licServerResp);
			displayInternalServerError();
		}
	}

	/**
	 * Registers the server out at the License server
	 * 
	 * @param primary Whether to call main license server or alternate
	 * @param licType Company
	 * @param licKey Key
	 * @param noDebug Whether to send the debug information or not
	 * @return status returned by the license server, or -20 if it could not be reached
	 */
	private int checkLicenseServer(boolean primary, String licType, String licKey, boolean noDebug) {

		// Version
		int ver = (noDebug ? 1 : 0);

		// License URL Main or Alternate
		String licURL;
		if (primary) {
			licURL = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			licURL = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Default timeout is 10 seconds; one hour for URLs with a particular prefix
		int timeout = 10000;
		if (licURL.startsWith(StringDecoder.decode(""))) {
			timeout = 60 * 60 * 1000;
		}

		// Get the String to be checked with the License Server
		LicenseKeyGenerator keyGen = new LicenseKeyGenerator();
		String regKey = keyGen.generateKey(licType, licKey, 0, 2, true);

		// Contact the Server.
		try {
			HttpClient httpClient = new HttpClient();
			Map hMap = new HashMap<>();
			hMap.put(StringDecoder.decode(""), regKey);
			hMap.put(StringDecoder.decode(""), ver != 0 ? StringDecoder.decode("")
					: "1");

			// Contact the License Server
			String xmlStr = httpClient.fetchString(licURL, hMap, "UTF-8",timeout);

			// Parse the returned message
			XmlConfig xml = new XmlConfig(xmlStr);
			String str = xml.getNodeValue("status");
			int retVal = FileUtil2.parseIntOrDefault(str, -20);
			if (retVal == 2) {

				// Report previous date
				String prevDate = xml.getNodeValue(prevDateKey);
				String msg = xml.getNodeValue("");
				String previousDateStr;
				long prevDateMS = FileUtil2.parseLongWithFallback(prevDate, -1);
				if (prevDateMS > 0) {
					previousDateStr = FileUtil2.formatDate(prevDateMS);
				} else {
					previousDateStr = "Unknown";

				}

				// Set Attributes
				request.setAttribute(prevDateKey, previousDateStr);
				request.setAttribute("", msg);

				// Set Query value in case the user wants to modify anything and hit the Register Now Button
				request.setAttribute("", licKey);
				request.setAttribute(StringDecoder.decode(""), licType);

			} else if (retVal == 1) {

				String regCode = xml.getNodeValue(regCodeKey);
				request.setAttribute(regCodeKey, regCode);
			}
			return retVal;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return -20;
		}
	}
}
