/*
 * Splits one header value, given at construction, into a ClientInfo: an extracted user-agent
 * parameter, plus a product and version chosen by the first marker the raw value contains, with a
 * last-token fallback. Any exception while splitting is logged and the partly filled ClientInfo is
 * returned. isKnownAgent runs parse again on each call and checks the extracted user agent for two
 * markers.
 */
package com.velronia.x.useragent;

import com.velronia.x.common.http.HeaderTokenizer;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Parses user agent string
 */
public class UserAgentParser {

	private String input;

	/**
	 * Parse the header value and return its components
	 */
	public ClientInfo parse() {

		String ua = input;

		// Starts with product "Unknown" and an empty user agent and version, which is what a null
		// input returns.
		ClientInfo ai = new ClientInfo(input);

		if (input == null) {
			return ai;
		}

		String v = HeaderTokenizer.getParameter(input, unnamed.D.k(""));
		// Values longer than two characters lose their first character, e.g. five characters
		// become four; null stays null, which getOperatingSystem reports as "Unknown" and
		// isKnownAgent as false.
		if (v != null && v.length() > 2) {
			v = v.substring(1);
		}
		ai.userAgent = v;

		try {

			// Branches are tested in order and only the first match applies.
			if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));

				// Fewer than two pieces makes moz[1] throw, which is caught below with product
				// already set.
				String[] moz = ua.split(unnamed.D.k(""))[0].split(unnamed.D.k(""));

				ai.product = moz[0];
				ai.version = moz[1];

			} else if (ua.contains("")) {

				String smallInput = v;

				// keep only the first two semicolon-separated parts
				int i = smallInput.indexOf(';');
				// For "a; b; c", i is 1 and j is 4, leaving "a; b"; with only one semicolon the
				// value stays whole.
				if (i > 0) {
					int j = smallInput.indexOf(';', i + 1);
					if (j > 0) {
						smallInput = smallInput.substring(0, j);
					}
				}
				ai.userAgent = smallInput;

				ai.product = "";

				// extract version
				v = HeaderTokenizer.getParameter(input, unnamed.D.k(""));
				// The version is the parameter minus a prefix of that length, kept only when
				// something follows the prefix.
				if (v != null && v.length() > unnamed.D.k("").length()) {
					ai.version = v.substring(unnamed.D.k("").length());
				} else {
					ai.version = "";
				}

			} else if (ua.contains("")) {
				ai.userAgent = "";
				ai.product = "";
				ai.version = "";

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] moz = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = "";
				ai.version = moz[1];

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] moz = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = moz[0];
				ai.version = moz[1];

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] ops = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = ops[0];
				ai.version = ops[1];

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] ops = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = ops[0];
				ai.version = ops[1];

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] ops = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = ops[0];
				ai.version = ops[1];

			} else if (ua.contains(unnamed.D.k(""))) {

				ua = ua.substring(ua.indexOf(unnamed.D.k("")));
				String[] ops = ua.split(unnamed.D.k(""))[0].split("");
				ai.product = ops[0];
				ai.version = ops[1];

			} else {
				// fall back to the last token
				String[] last = ua.split(unnamed.D.k(""));
				// If ua splits into no tokens, index -1 throws and is caught below.
				String lastToken = last[last.length - 1];

				if (lastToken.contains("")) {
					String[] subparts = lastToken.split("");
					if (subparts.length >= 2) {
						ai.product = subparts[0];
						ai.version = subparts[1];

					} else {
						ai.product = lastToken;
						ai.version = "";
					}

				} else {
					ai.product = lastToken;
					ai.version = "";
				}
			}

		} catch (Throwable e) {
			// Catching Throwable keeps parse from failing; fields assigned before the failure stay
			// in the returned result.
			LoggingFW.log(30000, this, new StringBuilder(unnamed.D.k("")).append(input).toString());
		}
		return ai;
	}

	/**
	 * @return boolean - "true" if the extracted user agent contains one of the recognised markers, "false" otherwise
	 */
	public boolean isKnownAgent() {
		ClientInfo ci = parse();
		if (ci.userAgent == null) {
			return false;
		}
		String ua = ci.userAgent;
		String lc = ua.toLowerCase();
		// True when either marker appears in the lower-cased extracted user agent.
		if (lc.toLowerCase().contains(unnamed.D.k("")) || lc.toLowerCase().contains(unnamed.D.k(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Constructor
	 * 
	 * @param input
	 *            String - header value
	 */
	public UserAgentParser(String input) {
		this.input = input;
	}
}
