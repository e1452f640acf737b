/*
 * Callbacks a mail receiver uses: to decide whether a sender may connect, to screen each sender
 * and recipient pair, to check its own readiness, to report errors, and to take a received message
 * both as text and as bytes.
 */
package com.velronia.commons.util.net.smtp.s;

import java.util.List;

public interface MailHandler {

	public boolean isAllowed(String clientFrom, String encryptedAuth);
	
	public boolean isBodyPropertySet();

	public boolean isAvailable();
	
	public String screen(String token, String clientFrom, String serverTo);
	public void reportError(String msg);
	public String handleMessage(String token, String from, String to, List<String> clientTo, String data, byte[] byteArray);
}
