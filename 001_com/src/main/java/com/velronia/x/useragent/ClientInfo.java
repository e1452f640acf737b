package com.velronia.x.useragent;

/**
 * Client details extracted from a user agent header
 */
public class ClientInfo {

	String userAgent, product, version, source;

	public String getVersion() {
		return version;
	}

	/**
	 * @return String - text representing source, never null
	 */
	public String getSource() {
		if (source == null) {
			return "";
		}
		return source;
	}

	ClientInfo(String source) {
		userAgent = "";
		product = "Unknown";
		version = "";
		this.source = source;
	}

	ClientInfo(String source, String userAgent, String product, String version) {
		this.userAgent = userAgent;
		this.product = product;
		this.version = version;
		this.source = source;
	}

	/**
	 * @return String - product name
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @return String - operating system derived from the user agent
	 */
	public String getOperatingSystem() {
		if (userAgent == null) {
			return "Unknown";
		}
		if (userAgent.toLowerCase().contains(unnamed.D.k(""))) {
			return unnamed.D.k("");
		}
		if (userAgent.toLowerCase().contains(unnamed.D.k(""))) {
			return unnamed.D.k("");
		}
		if (userAgent.toLowerCase().contains("windows")) {
			return unnamed.D.k("");
		}
		if (userAgent.toLowerCase().contains("windows")) {
			return unnamed.D.k("");
		}
		if (userAgent.toLowerCase().contains(unnamed.D.k(""))) {
			return unnamed.D.k("");
		}
		if (userAgent.toLowerCase().contains(unnamed.D.k(""))) {
			return unnamed.D.k("");
		}

		return "Other";
	}

	/**
	 * @return String
	 */
	public String getUserAgent() {
		return userAgent;
	}

}
