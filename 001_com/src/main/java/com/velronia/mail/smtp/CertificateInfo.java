/*
 * Holds the client and server certificate chains and auth types captured during a handshake, and
 * renders them as text with one CRLF-terminated line per certificate giving issuer name, expiry
 * date and subject name.
 */
package com.velronia.mail.smtp;

import java.security.cert.X509Certificate;

import unnamed.StringDecoder;

public class CertificateInfo {
	
	/**
	 * Package-private fields filled in directly by CertificateCollector; each stays null until a
	 * check for that side has run.
	 */
	X509Certificate[ ] serverChain;
	X509Certificate[ ] clientChain;
	String clientAuthType;
	String serverAuthType;
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The client section is written only when a client chain was recorded.
		if ( clientChain != null ){
			sb.append( StringDecoder.decode("") );
			for (X509Certificate x509Certificate : clientChain) {
				sb.append( StringDecoder.decode("") ).append( x509Certificate.getIssuerX500Principal().getName() )
				.append( StringDecoder.decode("") ).append(x509Certificate.getNotAfter() )
				.append( StringDecoder.decode("")).append(x509Certificate.getSubjectX500Principal().getName()).append("\r\n");
			}
		}
		if ( serverChain != null ){
			for (X509Certificate x509Certificate : serverChain) {
				sb.append( StringDecoder.decode("") ).append( x509Certificate.getIssuerX500Principal().getName() )
				.append( StringDecoder.decode("") ).append(x509Certificate.getNotAfter() )
				.append( StringDecoder.decode("")).append(x509Certificate.getSubjectX500Principal().getName()).append("\r\n");
			}
			// After the server certificates, a line carrying the chain length is added; the else
			// branch writes a single line instead when no server chain was captured.
			sb.append( StringDecoder.decode("") + serverChain.length).append("\r\n");
		} else {
			sb.append( StringDecoder.decode("")).append("\r\n");
		}
		return sb.toString();
	}
}
