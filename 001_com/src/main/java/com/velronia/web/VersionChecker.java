/*
 * Holds a current version, a latest version and a mandatory flag read from an XML document fetched
 * from a fixed URL with a 30-second timeout. getInstance creates the single instance lazily, and
 * its constructor fetches right away. refresh can be called later to fetch again. Fetch and load
 * failures surface as ProcessingException.
 */
package com.velronia.web;

import com.velronia.common.exception.ProcessingException;
import com.velronia.common.config.XmlConfig;

import java.io.IOException;

import unnamed.StringDecoder;

public class VersionChecker {
	private String latestVersion;
	private String currentVersion;
	private boolean mandatory;

	private static VersionChecker instance = null;

	private VersionChecker() throws ProcessingException {
		refresh();
	}

	public void refresh() throws ProcessingException {
		try {
			final HttpClient client = new HttpClient();
			final String url = StringDecoder.decode("");
			String response = client.fetchTextWithTimeout(url, 30 * 1000);
			XmlConfig xmlConfig = new XmlConfig(response);
			if (xmlConfig.isLoaded() == true) {
				currentVersion = xmlConfig.getText("");
				latestVersion = xmlConfig.getText("");
				mandatory = xmlConfig.getText(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
			} else {
				throw new ProcessingException(StringDecoder.decode(""));
			}
		} catch (IOException ex) {
			throw new ProcessingException(StringDecoder.decode("") + ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the latest version
	 */
	public String getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Returns true if an update is available
	 */
	public boolean isUpdateAvailable() {
		// Any difference between the two strings counts as an update; versions are compared as
		// text, not ordered.
		if (latestVersion == null || latestVersion.isEmpty()) {
			return false;
		}

		if (latestVersion.equals(currentVersion) == true) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the current version
	 */
	public String getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Returns true if this is a mandatory update
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	public static VersionChecker getInstance() throws ProcessingException {
		if (instance == null) {
			// If the constructor throws, instance stays null and the next call tries again.
			instance = new VersionChecker();
		}
		return instance;
	}
}
