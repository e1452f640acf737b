/*
 * Mutable holder filled by the response parser: status line parts through the setters, headers
 * through setHeaders.
 */
package com.velronia.icapclient.dto;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status line and headers of an ICAP response; header names are matched without regard to case
 */
public class ICAPHeaderInformation {

	private String protocol;
	private String version;
	private int status;
	private String message;
	/**
	 * Ordering by CASE_INSENSITIVE_ORDER makes a lookup such as getHeaderValues("istag") find a
	 * key stored as "ISTag".
	 */
	private Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(final String protocol) {
		this.protocol = protocol;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Returns the live map, so changes made by callers alter this response.
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(final Map<String, List<String>> values) {
		// Copies into the existing map to keep its case-insensitive ordering; keys that differ
		// only in case collapse into one entry, and the later one wins.
		headers.clear();
		headers.putAll(values);
	}

	public boolean containsHeader(final String name) {
		return headers.containsKey(name);
	}

	public List<String> getHeaderValues(final String name) {
		// Null when the header is absent.
		return headers.get(name);
	}

	@Override
	public String toString() {
		return protocol + "/" + version + " " + status + " " + message + " " + headers;
	}
}
