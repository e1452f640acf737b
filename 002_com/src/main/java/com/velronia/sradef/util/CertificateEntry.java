/*
 * Carries a certificate's host name, type, ciphers, issue time and file name through the
 * UrlMapping interface. The label is the file name, the title the host name, the message the type,
 * the description the ciphers, and the path the password field.
 */
package com.velronia.sradef.util;

import com.velronia.server.UrlMapping;

/**
 * Implements UrlMapping to package task and its status
 */
public class CertificateEntry implements UrlMapping {

	String	hostName;
	String	certType;
	/**
	 * The five-argument constructor does not set this field, so getPath returns null unless code
	 * in this package assigns it.
	 */
	String	password;
	String	ciphers;

	long	issuedOn;
	String	fileName;

	@Override
	public String getLabel() {
		return fileName;
	}

	CertificateEntry () {}

	@Override
	public java.lang.String getTitle() {
		return hostName;
	}

	@Override
	public String getPath() {
		return password;
	}

	CertificateEntry(String hostName, String certType, String fileName, String ciphers, long issuedOn) {
		super();
		this.hostName = hostName;
		this.fileName = fileName;
		this.ciphers = ciphers;
		this.certType = certType;
		this.issuedOn = issuedOn;
	}

	public long getIssuedOn() {
		return issuedOn;
	}

	@Override
	public String getMessage() {
		return certType;
	}

	@Override
	public String getDescription() {
		return ciphers;
	}
	
}
