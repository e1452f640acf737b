package com.velronia.sradef.util;

/**
 * One host's TLS certificate as the certificate store keeps it
 */
public class CertificateEntry {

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
}
