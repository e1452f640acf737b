package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Static resolver for client addresses
 * 
 */
public class ClientAddressResolver {
	/** The fully qualified class name of this class */
	private static final String CLASS_NAME = "com.velronia.commons.util.Ea";

	/**
	 * Returns the ip address of the client making the current request
	 * 
	 * @param request
	 *            HttpServletRequest representing the data sent by the client
	 * @return IP address of the client
	 */
	public static String getClientIp(HttpServletRequest request) {
		String ip = null;
		try {
			// The header name is configurable through a system property
			ip = request.getHeader(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

			// The header is only used when enabled through a system property
			if (ip != null && System.getProperty(StringDecoder.decode(""), "false")
					.equalsIgnoreCase(StringDecoder.decode(""))) {
				ip = FileUtils.extractFirstAddress(ip, true);
				if (FileUtil2.isIpAddress(ip, true)) {
					return ip;
				}
				LoggingFW.log(20000,
						CLASS_NAME,
						StringDecoder.decode("")
								+ (ip));
			}
		} catch (Throwable throwable) {
			LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode("")
					+ throwable.getMessage());
		}

		// Use the default IP address of the client
		return request.getRemoteAddr();
	}
}
