/*
 * Parses a complete message text into a MimeMessage, takes its subject and body, and passes them
 * with the recipient to EmailSender; any failure to parse or send is logged and reported as
 * EmailSender.RESULT_FAILURE.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Sends a mail given as its text, header lines first, to one recipient through the EmailSender.
 */
public class MailSender {

	private static MailSender instance = null;

	public static synchronized MailSender getInstance() {
		if (instance == null) {
			instance = new MailSender();
		}
		return instance;
	}

	/**
	 * @return the EmailSender's result code
	 */
	public int sendMail(String recipient, String text) {
		try {
			// No mail session is needed just to parse; the text is read as UTF-8 bytes, with
			// headers up to the first blank line and the body after it.
			MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			return new EmailSender().sendMail(recipient, message.getSubject(), String.valueOf(message.getContent()), true);
		} catch (MessagingException | IOException | VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return EmailSender.RESULT_FAILURE;
		}
	}
}
