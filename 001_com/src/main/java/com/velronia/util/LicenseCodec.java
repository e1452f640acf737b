/*
 * Builds and reads license strings. createLicense writes an XML document with the serial number,
 * user count, company (as CDATA), the local host name and an app id. It returns the XML as is, or
 * Base64 of its UTF-8 bytes when compress is true. parseLicense always Base64-decodes its input
 * before loading the XML, so it reads the compressed form.
 */
package com.velronia.util;

import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;
import com.velronia.logging.Logger2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

public class LicenseCodec {
	private final static String hostNameKey = "hostName";
	private final static String companyKey = "company";
	private final static String serialNumKey = "serialNum";
	private final static String userCountKey = "userCount";
	private final static String appIdKey = "appId";

	public String createLicense(String company, String number, int userCount, int appId, boolean compress) {
		XmlBuilder xmlGen = new XmlBuilder(StringDecoder.decode(""));
		xmlGen.addTextElement(serialNumKey, number);
		xmlGen.addLongElement(userCountKey, userCount);
		xmlGen.addCdataElement(companyKey, company);
		// The host name written is the one of the machine that creates the license.
		xmlGen.addTextElement(hostNameKey, NetworkUtils.getLocalHostName());
		xmlGen.addLongElement(appIdKey, appId);
		try {
			String licStr = xmlGen.toXmlString();
			if (compress == false)
				return licStr;
			return new String(Base64Files.encode(licStr.getBytes("UTF-8")));
		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			// An IOException while serializing is logged, and the caller gets an empty string
			// instead of a license.
			return "";
		}
	}

	/**
	 * Returns <ul><li> 1 -> when reading went well</li> <li>-1 -> cannot load
	 * the XML file</li></ul>
	 *
	 * @param encodedString
	 * @param company
	 * @param number
	 * @param hostName
	 * @param userCount
	 * @param appId
	 * @return
	 */
	public int parseLicense(String encodedString, StringBuffer company, StringBuffer number, StringBuffer hostName, StringBuffer userCount, StringBuffer appId) {
		try {
			// Any failure here other than an unsupported encoding, including a null input or bad
			// Base64, is caught below and returns -3.
			String str = new String(Base64Files.decode(encodedString.toCharArray()), "UTF-8");
			XmlConfig xmlConfig = new XmlConfig(str);

			if (xmlConfig.isLoaded() == false)
				return -1;
			// Values are appended to the caller's buffers, which are not cleared first, so buffers
			// that are reused must be emptied beforehand.
			number.append(xmlConfig.getText(serialNumKey));
			company.append(xmlConfig.getText(companyKey));
			userCount.append(xmlConfig.getText(userCountKey));
			appId.append(xmlConfig.getText(appIdKey));
			hostName.append(xmlConfig.getText(hostNameKey));
			return 1;
		} catch (UnsupportedEncodingException e) {
			return -2;
		} catch (Throwable tb) {
			Logger2.log(40000, this, StringDecoder.decode("")  + tb.getMessage());
			return -3;
		}

	}

}
