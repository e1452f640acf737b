package com.velronia.sradef.util;

import com.velronia.server.UrlMapping;

/**
 * One host's TLS certificate as the certificate store keeps it
 */
public class CertificateEntry implements UrlMapping {

	public String hostName;
	public String certType;
	public String fileName;
	public String ciphers;
	public String password;
	public long issuedOn;

	public CertificateEntry() {
	}

	public CertificateEntry(String hostName, String certType, String fileName, String ciphers, long issuedOn) {
		this.hostName = hostName;
		this.certType = certType;
		this.fileName = fileName;
		this.ciphers = ciphers;
		this.issuedOn = issuedOn;
	}

	/** The host the certificate is for. */
	public String getTitle() {
		return hostName;
	}

	/** The keystore file. */
	public String getLabel() {
		return fileName;
	}

	/** The keystore's password. */
	public String getPath() {
		return password;
	}

	/** The keystore's type. */
	public String getMessage() {
		return certType;
	}

	/** The ciphers. */
	public String getDescription() {
		return ciphers;
	}
}
