/*
 * Parses a byte array of raw message headers once, in the constructor, and answers lookups by
 * header name. Every getter goes through getHeader. getHeader returns the values of a header
 * joined by a decoded delimiter, or null when no headers are held. getSubject also passes the
 * subject through SmtpClient.decodeHeader.
 */
package com.velronia.mail.test;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import com.velronia.mail.exception.ConfigException;
import com.velronia.mail.smtp.SmtpClient;

import unnamed.StringDecoder;

/**
 * Raw encoded headers with manner to decode selected headers.
 * 
 */

public class MessageHeaders {

	/** Raw encoded headers */
	private InternetHeaders headers = null;

	public String getAllHeaders() {
		return getHeader("");
	}

	public String getEmptyNameHeader() {
		return getHeader("");
	}

	public String getEnvelopeFrom() {
		return getHeader("X-SM_EnvelopeFrom");
	}

	public String getFrom() {
		return getHeader("From");
	}

	/**
	 * When several headers share a name, their values come back as one joined string; a missing
	 * header gives null.
	 */
	public String getHeader(String name) {
		if (headers == null)
			return null;
		return headers.getHeader(name, StringDecoder.decode(""));
	}

	public String getRawHeaders() {
		return getHeader(StringDecoder.decode(""));
	}

	public String getRecipient() {
		return getHeader("X-SMRecipient");
	}

	/**
	 * Decoded subject, if one is encoded.
	 */

	public String getSubject() {
		return SmtpClient.decodeHeader(getHeader("Subject"));
	}

	/**
	 * Null input and any parse failure become ConfigException. Because Throwable is caught, errors
	 * are wrapped too, and the cause is kept.
	 */
	public MessageHeaders(byte[] bytes) throws ConfigException {
		if (bytes == null)
			throw new ConfigException(StringDecoder.decode(""));
		try {
			headers = new InternetHeaders(new ByteArrayInputStream(bytes));
		} catch (Throwable e) {
			throw new ConfigException(StringDecoder.decode(""), e);
		}
	}
}
