package com.velronia.commons.util.net;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.IOException;
import java.io.InputStream;

import unnamed.StringDecoder;

public final class PageFetcher extends FingerClient {
	public static final int WHOIS_PORT = 43;

	private static final String  STR_1 = "";

	private static final String  STR_2 = "";

	private static final String  STR_3 = "";

	private static final String  STR_4 = "";

	private static final String  STR_5 = "";

	private static final String  STR_6 = "";

	private static final String  STR_7 = "";

	public static final String  SEPARATOR = "";

	private static final String  STR_8 = "";

	private static final String  STR_9 = "";

	private static final String  STR_10 = "";

	private static final String  STR_11 = "";


	/**
	 * Returns the response to the given query as a stream
	 * @throws IOException
	 */
	public InputStream openStream(String server) throws IOException {
		return sendCommand(false, server);
	}

	/**
	 * Returns the response to the given query as text
	 * @throws IOException
	 */
	public String fetchText(String cmd) throws IOException {
		return readResponse(false, cmd);
	}

	/**
	 * Whois to find out who, if anybody, owns the IP
	 */
	public String fetch(String ip, String host) {
		return fetchFollowing(ip, host, 1);

	}

	/**
	 * Fetch way down the chain, following referrals at most five levels deep
	 */
	private String fetchFollowing(String ip, String host, int nestLevel) {

		if ( nestLevel > 5) {
			return StringDecoder.decode("");
		}
		ip = ip.toLowerCase();

		boolean followReferrals = true;
		boolean reFetch = false;
		try {
			if (host == null || host.trim().length() == 0) {
				if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = "";
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( ip.endsWith(StringDecoder.decode(""))) {
					host = StringDecoder.decode("");
				} else if ( FileUtil2.isIpAddress(ip, true)) {
					host = StringDecoder.decode("");
					followReferrals = false;
				} else {
					// Last resort
					reFetch = true;
					host = StringDecoder.decode("");
					host = StringDecoder.decode("");
				}
			}

			connect(host);

			String str = null;
			if ( host.equalsIgnoreCase(StringDecoder.decode(""))) {
				str = fetchText(new StringBuilder(StringDecoder.decode("")).append(ip).toString());
			} else if ( host.equals("")) {
				str = fetchText(ip + StringDecoder.decode(""));
			} else {
				str = fetchText(ip);
			}

			if ( reFetch == false || followReferrals == false) {
				return str;
			}

			// Check for refer
			String refer = RegexUtils.firstMatch(str, StringDecoder.decode(""));
			if ( refer != null && refer.length() > 0) {
				String referServer = refer.substring(16);
				if ( referServer != null && referServer.length() > 0) {
					referServer = referServer.substring(14);
					if ( referServer.equals(StringDecoder.decode("")) == false && referServer.equalsIgnoreCase(host) == false) {
						return appendNext(ip, host, nestLevel, str, referServer);
					}
				}
			}

			refer = RegexUtils.firstMatch(str, StringDecoder.decode(""));
			if ( refer != null && refer.length() > 0) {
				String referServer = refer.substring(14);
				if ( referServer.equals(StringDecoder.decode("")) == false && referServer.equalsIgnoreCase(host) == false) {
					return appendNext(ip, host, nestLevel, str, referServer);
				}
			}


			refer = RegexUtils.firstMatch(str, StringDecoder.decode(""));
			if ( refer != null && refer.length() > 0) {
				String referServer = refer.substring(7).trim();
				if ( referServer.equals(StringDecoder.decode("")) == false && referServer.equalsIgnoreCase(host) == false) {
					return appendNext(ip, host, nestLevel, str, referServer);
				}
			}

			return str;
		} catch (IOException e) {
			return StringDecoder.decode("");
		}
	}

	/**
	 * Queries the referred server and returns its answer under a header naming
	 * both servers, or what was found so far if the referred server gave nothing.
	 */
	private String appendNext(String ip, String host, int nestLevel, String iHaveSoFar, String referServer) {
		// Strip one leading and one trailing separator
		if ( referServer.startsWith("")) {
			referServer = referServer.substring(1);
		}
		if ( referServer.endsWith("")) {
			referServer = referServer.substring(0, referServer.length()-1);
		}
		String referred = fetchFollowing(ip, referServer, nestLevel +1);
		if ( referred == null || referred.equals(StringDecoder.decode(""))) {
			return iHaveSoFar;
		}
		return new StringBuilder(StringDecoder.decode("")).append(host).append(StringDecoder.decode("")).append(referServer).append("\r\n\r\n").append(referred).toString();
	}

	public PageFetcher() {
		super.setDefaultPort(WHOIS_PORT);
	}

}
