/*
 * Callback that receives the sender, receiver and certificate details of one result.
 */
package com.velronia.commons.util.net.smtp;

public interface ResultListener {
	
	public void onResult( String sender, String receiver, CertificateInfo info);

}
