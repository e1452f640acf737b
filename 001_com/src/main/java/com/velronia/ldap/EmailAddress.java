package com.velronia.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 *
 * This is a representation of an email address
 *
 */
public class EmailAddress {

	/** Full email address */
	private String address;

	/** This is prefixed to each part of the domain */
	private String prefix;

	public EmailAddress(String address) throws javax.mail.internet.AddressException {
		new InternetAddress(address);
		if (new StringTokenizer(address, StringDecoder.decode("")).countTokens() != 2) {
			throw new AddressException();
		}

		this.address = address;
		prefix = new String(StringDecoder.decode(""));
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the formatted domain part of the address.
	 */
	public String getDomain() {
		String[] parts = address.split(StringDecoder.decode(""));
		return formatDomain(parts[1]);
	}

	public String formatDomain(String d) {
		String domain = new String();
		StringTokenizer st = new StringTokenizer(d, StringDecoder.decode(""));
		while (st.hasMoreTokens()) {

			// separator only between tokens
			if (domain.length() > 0) {
				domain += StringDecoder.decode("");
			}
			domain += prefix + st.nextToken();
		}
		return domain;
	}

	public static void main(String[] args) {
		try {
			EmailAddress e = new EmailAddress(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + e.getAddress() +
					StringDecoder.decode("") + e.getDomain());
		} catch (AddressException e) {
			System.out.println(e.getMessage());
		}
	}

	public String getLocalPart() {
		return address.split(StringDecoder.decode(""))[0];
	}

}
