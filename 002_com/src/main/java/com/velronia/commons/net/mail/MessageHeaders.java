package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpTransport;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * The Class MessageHeaders.
 */
public class MessageHeaders {
	
	/** The headers. */
	private InternetHeaders headers = null;

	/**
	 * Constructor
	 *
	 * @param aBytes the a bytes
	 * @throws InvalidInputException the invalid input exception
	 */
	public MessageHeaders(byte[] aBytes) throws InvalidInputException {
		if (aBytes == null){
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			headers = new InternetHeaders(new ByteArrayInputStream(aBytes));
		} catch (Throwable t){
			throw new InvalidInputException(StringDecoder.decode(""), t);
		}
	}

	/**
	 * getRaw
	 *
	 * @return the raw
	 */
	public String getRaw(){
		return getHeader("");
	}

	/**
	 * getEnvelopeFrom
	 *
	 * @return the envelope from
	 */
	public String getEnvelopeFrom(){
		return getHeader("X-SM_EnvelopeFrom");
	}

	/**
	 * getFrom
	 *
	 * @return the from
	 */
	public String getFrom(){
		return getHeader("From");
	}
	
	/**
	 * getUnnamedHeader
	 *
	 * @return the unnamed header
	 */
	public String getUnnamedHeader(){
		return getHeader("");
	}

	/**
	 * getDefaultHeader
	 *
	 * @return the default header
	 */
	public String getDefaultHeader(){
		return getHeader(StringDecoder.decode(""));
	}
	/**
	 * getHeader
	 *
	 * @param name the name
	 * @return the header
	 */
	public String getHeader(String name){
		if (headers == null){
			return null;
		}
		return headers.getHeader(name, StringDecoder.decode(""));
	}

	/**
	 * getRecipient
	 *
	 * @return the recipient
	 */
	public String getRecipient(){
		return getHeader("X-SMRecipient");
	}

	/**
	 * getSubject
	 *
	 * @return the subject
	 */
	public String getSubject(){
		return SmtpTransport.decodeHeader(getHeader("Subject"));
	}
}
