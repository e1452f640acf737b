/*
 * Callback receiving a server name, its port as text, and captured certificate details.
 */
package com.velronia.mail.smtp;

public interface CertificateListener {

	public void onCertificate( String serverName, String port, CertificateInfo ci); 

}
