/*
 * Checks a host name only by resolving it through InetAddress.
 */
package com.velronia.mail.util.net.smtp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells whether the host an SMTP client is connected to can be used.
 */
public class SmtpStatus {

	/**
	 * Returns true when the host has a name that resolves to an address.
	 */
	public static boolean isValid(String host) {
		if (host == null || host.trim().length() == 0) {
			return false;
		}
		try {
			// getByName throws rather than returning null, so any resolvable name or literal
			// address gives true.
			return InetAddress.getByName(host.trim()) != null;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
