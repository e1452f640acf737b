/*
 * Keeps one process-wide list of SessionEvents listeners and passes each session event to all of
 * them in registration order. Callers get the shared registry through getInstance, register or
 * remove listeners, then call a dispatchEvent overload: one carries a text message, the other two
 * boolean flags.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ListenerRegistry {
	private List<SessionEvents> listeners = new ArrayList<SessionEvents>();
	private static ListenerRegistry instance = null;
	
	public static ListenerRegistry getInstance() {
		if (instance == null)
			instance = new ListenerRegistry();
		return instance;
	}

	private ListenerRegistry() {
	}
	
	public void addListener(SessionEvents listener) {
		listeners.add(listener);
	}
	
	public boolean removeListener(SessionEvents listener) {
		// Removes only the first equal entry and returns false if none matches; addListener
		// accepts duplicates, so a listener added twice is called twice.
		return listeners.remove(listener);
	}
	
	public void dispatchEvent(String eventType, MailMessage mailMessage, String ip, String smtpSessionId, String message) {
		for (SessionEvents event : listeners)
			try {
				event.onSessionEvent(eventType, mailMessage, ip, smtpSessionId, message);
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
	}
	
	public void dispatchEvent(String eventType, MailMessage mailMessage, String ip, String smtpSessionId, boolean gtubEmailsToFile, boolean relay) {
		for (SessionEvents event : listeners)
			try {
				event.onSessionEventFlags(eventType, mailMessage, ip, smtpSessionId, gtubEmailsToFile, relay);
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
	}
}
