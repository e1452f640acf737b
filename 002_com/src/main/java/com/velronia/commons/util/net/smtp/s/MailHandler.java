package com.velronia.commons.util.net.smtp.s;

import java.util.List;

/**
 * The policy an SMTP session asks about the mail it receives.
 */
public interface MailHandler {

	/** True when the message data is to be spooled to a file; handleMessage then gets the file's path as content. */
	boolean isAvailable();

	/** Checks the user name and password an SMTP client authenticates with. */
	boolean isAllowed(String userName, String password);

	/** Checks a recipient (RCPT TO) of the authenticated user (or null) from the remote address; null accepts it, else the reason. */
	String screen(String userName, String remoteAddress, String recipient);

	/** Takes a received message; returns a text to add to the reply, or null. */
	String handleMessage(String userName, String remoteAddress, String heloHost, List<String> recipients, String subject, byte[] content);

	/** True when STARTTLS is offered. */
	boolean isBodyPropertySet();

	void reportError(String message);
}
