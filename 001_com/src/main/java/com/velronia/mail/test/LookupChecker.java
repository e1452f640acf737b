/*
 * Contract for deciding whether a message matches, given its client id, client host address,
 * sender, recipient and message id.
 */
package com.velronia.mail.test;

public interface LookupChecker {

	public boolean matches(String clientId, String clientHostAddress, String sender, String recipient, String messageId);

}
