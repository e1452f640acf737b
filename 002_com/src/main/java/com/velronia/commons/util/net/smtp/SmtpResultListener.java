package com.velronia.commons.util.net.smtp;

public interface SmtpResultListener {

	/**
	 * Called with the result of a delivery.
	 */
	void onResult(String primaryAddress, String originalRcptAddress, String inetAddress, boolean useTLS, SmtpResult smtpResult);
	
	/**
	 * Called with the result of a delivery.
	 */
	void onResult(String primaryAddress, String originalRcptAddress, String inetAddress, SmtpResult smtpResult);
}
