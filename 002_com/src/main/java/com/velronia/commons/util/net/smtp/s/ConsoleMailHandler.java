/*
 * MailHandler that accepts mail for one fixed recipient, compared without regard to case. It
 * prints the sender, recipient, subject and body to standard output and writes the raw body bytes
 * to a fixed file.
 */
package com.velronia.commons.util.net.smtp.s;

import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

import java.util.List;

/**
 * Class ConsoleMailHandler writes the message to the console and to a file.
 * 
 */
public class ConsoleMailHandler implements MailHandler {

	/**
	 * @see com.velronia.commons.util.net.smtp.s.MailHandler#isAllowed(java.lang.String,
	 *      java.lang.String)
	 */
	public boolean isAllowed(String to, String subject) {
		// A null recipient is rejected instead of being compared.
		if (to != null && to.equalsIgnoreCase( StringDecoder.B(""))) {
			return true;
		}
		return false;
	}

	/**
	 * @see com.velronia.commons.util.net.smtp.s.MailHandler#handleMessage(java.lang.String,
	 *      java.lang.String, java.lang.String, java.util.List, java.lang.String, byte[])
	 */
	public String handleMessage(String sessionId, String from, String to, List<String> toList, String subject, byte[] msg) {
		System.out.println( new StringBuilder( StringDecoder.B(""))
				.append( from).append( StringDecoder.B("")).append( to)
				.append( StringDecoder.B("")).append( subject)
				.toString());
		// The body bytes are turned into text with the platform default charset.
		System.out.println( new String( msg));
		FileUtil2.writeFile( StringDecoder.B(""), msg);
		// An empty string is returned after every message.
		return ""; //$NON-NLS-1$
	}

	/**
	 * @see com.velronia.commons.util.net.smtp.s.MailHandler#isAvailable()
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * @see com.velronia.commons.util.net.smtp.s.MailHandler#screen(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public String screen(String name, String detailLevel, String sep) {
		// Gives no screen text; null is returned for any input.
		return null;
	}

	public boolean isBodyPropertySet() {
		return false;
	}

	/**
	 * Errors go only to standard error, not to the file.
	 */
	public void reportError(String message) {
		System.err.println( message);
	}

}
