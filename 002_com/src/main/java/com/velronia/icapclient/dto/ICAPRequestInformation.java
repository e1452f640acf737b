/*
 * Holds fixed version and user agent values plus an optional 204 preference.
 */
package com.velronia.icapclient.dto;

/**
 * Per-request settings of the ICAP client
 */
public class ICAPRequestInformation {

	private String apiVersion = "1.0";
	private String userAgent = "IcapClient/1.0";
	/**
	 * Null until setAllow204 is called, so "no choice" and false stay distinct.
	 */
	private Boolean allow204;

	public String getApiVersion() {
		return apiVersion;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @return null when the caller did not choose, else whether a 204 answer is asked for
	 */
	public Boolean isAllow204() {
		return allow204;
	}

	public void setAllow204(final Boolean allow204) {
		this.allow204 = allow204;
	}

	/**
	 * Describes the resource of this request for transaction ids and logs
	 */
	public String prepareSourceRequest(final String resourceName, final Long resourceLength) {
		// For example, "scan.pdf" and 2048 give "scan.pdf[2048]"; a null length prints as "null".
		return resourceName + "[" + resourceLength + "]";
	}
}
