package com.velronia.commons.util.net.smtp.s;

import java.util.List;

/**
 * What an {@link SmtpSession} asks of the program about each step of a mail's delivery
 */
public interface MailHandler {

	/** @return true when the message is spooled to a file, whose path is then handed on instead of its bytes */
	boolean isAvailable();

	/** @return whether the user may sign in with this password */
	boolean isAllowed(String userName, String password);

	/** @return an error that refuses the recipient, or null to take it */
	String screen(String userName, String remoteAddress, String recipient);

	/** Takes a received message; @return an error for the sender, or null or empty when taken */
	String handleMessage(String userName, String remoteAddress, String heloHost, List<String> recipients, String subject, byte[] message);

	/** @return whether STARTTLS is offered */
	boolean isBodyPropertySet();

	void reportError(String message);
}
