package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.StringDecoder;

/**
 * Generates and parses license keys. The following data is stored in the
 * license key: serial number, company name, user count, host name and
 * application ID
 */
public class LicenseKeyGenerator {
	/** Key for parsing license keys */
	private static final String SERIAL_NUM_KEY = "serialNum";


	/** Key for parsing license keys */
	private static final String HOST_NAME_KEY = "hostName";

	/** Key for parsing license keys */
	private static final String USER_COUNT_KEY = "userCount";

	/** Key for parsing license keys */
	private static final String COMPANY_KEY = "company";

	/** Key for parsing license keys */
	private static final String APP_ID_KEY = "appId";

	/**
	 * Generates a key
	 * 
	 * @return The generated key, or an empty string if it could not be generated
	 */
	public String generateKey(String company, String serialNumber, int maxNumberOfUsers,
			int appId, boolean signGeneratedKey) {
		XmlWriter xw = new XmlWriter(StringDecoder.decode(""));

		xw.addTextElement(SERIAL_NUM_KEY, serialNumber);
		xw.addLongElement(USER_COUNT_KEY, maxNumberOfUsers);
		xw.addCdataElement(COMPANY_KEY, company);
		xw.addTextElement(HOST_NAME_KEY, Exemptions.getHostNameQuietly());
		xw.addLongElement(APP_ID_KEY, appId);

		try {
			String xml = xw.toXmlString();
			if (signGeneratedKey == false) {
				return xml;
			} else {
				return new String (ByteCodec.encode(xml.getBytes("UTF-8")));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return "";
	}

	/**
	 * Parses the key
	 * 
	 * @param key
	 *            The key to parse. Characters will be interpreted as UTF-8
	 * @param company
	 *            Will be filled with the company name
	 * @param serialNumber
	 *            Will be filled with the serial number
	 * @param hostName
	 *            Will be filled with the host name
	 * @param userCount
	 *            Will be filled with the user count
	 * @param appId
	 *            Will be filled with the application ID
	 * @return <=0 if the operation failed. +ve if successful. If negative value
	 *         then it is one of the following:
	 *         <li>-1 = Config could not be loaded
	 *         <li>-2 = Unsupported encoding
	 *         <li>-3 = Any other error
	 */
	public int parseKey(String key, StringBuffer company, StringBuffer serialNumber,
			StringBuffer hostName, StringBuffer userCount, StringBuffer appId) {
		try {
			key = new String (ByteCodec.decode(key.toCharArray()), "UTF-8");
			
			XmlConfig config = new XmlConfig(key);
			if (config.isLoaded() == false) {
				return -1;
			}

			// Fill in the required data
			serialNumber.append(config.getNodeValue(SERIAL_NUM_KEY));
			company.append(config.getNodeValue(COMPANY_KEY));
			userCount.append(config.getNodeValue(USER_COUNT_KEY));
			appId.append(config.getNodeValue(APP_ID_KEY));
			hostName.append(config.getNodeValue(HOST_NAME_KEY));
			return 1;

		} catch (UnsupportedEncodingException e) {
			return -2;
		} catch (Throwable throwable) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + throwable.getMessage());
		}
		return -3;
	}
}
