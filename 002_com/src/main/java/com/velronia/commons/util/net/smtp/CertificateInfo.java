/*
 * Renders the server and client certificate chains as text, one CRLF-terminated line per
 * certificate giving issuer, expiry date and subject. The fields are package-private, so code in
 * this package fills them before toString runs.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

import unnamed.StringDecoder;

/**
 * This class holds information about certificate exchanged between server and
 * client.
 */
public class CertificateInfo {

	X509Certificate[] serverChain;
	X509Certificate[] clientChain;
	String tlsLabel;
	String tlsVersion;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Server certificate
		if (serverChain != null) {
			// The server section starts with a label that gets no line break of its own, and the
			// section is left out when serverChain is null.
			buffer.append(StringDecoder.decode(""));
			for (X509Certificate cert : serverChain)
				buffer.append(StringDecoder.decode("") + cert.getIssuerX500Principal().getName() + StringDecoder.decode("") + cert.getNotAfter() + StringDecoder.decode("") + cert.getSubjectX500Principal().getName()).append("\r\n");
		}
		// Client certificate
		if (clientChain != null) {
			for (X509Certificate cert : clientChain)
				buffer.append(StringDecoder.decode("") + cert.getIssuerX500Principal().getName() + StringDecoder.decode("") + cert.getNotAfter() + StringDecoder.decode("") + cert.getSubjectX500Principal().getName()).append("\r\n");
			// After the client certificates, a final line gives their count, e.g. 2 for a
			// two-certificate chain; a null client chain yields one labelled line instead.
			buffer.append(StringDecoder.decode("") + clientChain.length).append("\r\n");
		} else {
			buffer.append(StringDecoder.decode("")).append("\r\n");
		}		
		return buffer.toString();
	}

}
