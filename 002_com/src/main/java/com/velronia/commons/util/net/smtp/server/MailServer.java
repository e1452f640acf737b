package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.net.smtp.s.MailHandler;

/**
 * Holds the handler that takes the mail the program's SMTP listeners receive.
 */
public class MailServer {

	private static final MailServer instance = new MailServer();

	private MailHandler handler;

	public static MailServer getInstance() {
		return instance;
	}

	public synchronized void register(MailHandler handler) {
		this.handler = handler;
	}
}
