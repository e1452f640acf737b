package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.net.smtp.s.MailHandler;

/**
 * A part of the program that takes the mails the mail server receives
 */
public interface TransferAgent extends MailHandler {

	void logInfo(String message);

	void logDebug(String message);
}
