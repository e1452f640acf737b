package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * A utility class for checking for software updates.
 *
 */
public class UpdateChecker {
	private static UpdateChecker instance = null;
	private String downloadUrl;
	private String latestVersion;
	private boolean critical;

	/**
	 * <p>Checks for updates by reading contents of a predefined web site.</p>
	 * @throws VelroniaException when update check is not successful
	 */
	public void checkForUpdate() throws VelroniaException {
		try {
			String updateXml = "";
			updateXml= new HttpClient().fetchString(StringDecoder.decode(""), 30000); 
			XmlConfig xmlConfig = new XmlConfig(updateXml);
			if (xmlConfig.isLoaded() ) {
				latestVersion 	= xmlConfig.getNodeValue(""); //$NON-NLS-1$
				downloadUrl 	= xmlConfig.getNodeValue(""); //$NON-NLS-1$
				critical 		= xmlConfig.getNodeValue(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")); 
			} else {
				throw new VelroniaException(StringDecoder.decode("")); 
			}
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e); 
		}
	}
	
	/**
	 * @return latest version as read from the internet
	 */
	public String getLatestVersion() {
		return latestVersion;
	}
	/**
	 * @return download url to use to download latest software.
	 */
	public String getDownloadUrl() {
		return downloadUrl;
	}
	/**
	 * @return true if a download url is set and it differs from the latest version value.
	 */
	public boolean isUpdateAvailable() {
		return !(downloadUrl==null || downloadUrl.isEmpty()) && !downloadUrl.equals(latestVersion) ;
	}
	public boolean isCritical() {
		return critical;
	}
	private UpdateChecker() throws VelroniaException {
		checkForUpdate();
	}
	public static UpdateChecker getInstance() throws VelroniaException {
		if (instance==null) {
			instance = new UpdateChecker();
		}
		return instance;
	}
}
