/*
 * Carries a mail-sending failure with its message and cause, plus a severity level and a numeric
 * code. Server, port and response are not set by the constructors; they are attached afterwards
 * through setters. getFailureDescription picks a text by the stored code and joins decoded
 * fragments with the message, server, port or response, so those fields should be set before a
 * description is asked for. Constructors that take no severity or code leave them at SL_UNKNOWN
 * and 0.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;

import unnamed.StringDecoder;

public class JavaMailWrapperSendException extends VelroniaException {
	/**
	 * The EC_ values (1001–1014) are the codes getFailureDescription switches on; constructors
	 * store them in smtpReturnCode.
	 */
	public static final int EC_CAPABILITY_NOT_SUPPORTED = 1007;
	public static final int EC_CONNECTION_NOT_SECURE = 1014;
	public static final int EC_DATA_REJECTED = 1011;
	public static final int EC_GENERIC_ERROR = 1001;
	public static final int EC_GREY_LISTED = 1008;
	public static final int EC_INVALID_BANNER = 1005;
	public static final int EC_NETWORK_ERROR = 1012;
	public static final int EC_NO_MX_RECORD_FOUND = 1003;
	public static final int EC_NO_RECIPIENT_SPECIFIED = 1002;
	public static final int EC_RECEIVING_SERVER_NOT_RESPONDING = 1004;
	public static final int EC_RECIPIENT_REJECTED = 1010;
	public static final int EC_SENDER_REJECTED = 1009;
	public static final int EC_SERVER_LISTENING_BUT_HELO_FAILED = 1006;
	public static final int EC_SERVICE_NOT_AVAILABLE = 1013;
	
	// List of severity levels
	public static final int SL_UNKNOWN = 0;
	public static final int SL_FATAL = 1;
	public static final int SL_TEMPORARY_ERROR = 2;
	
	/**
	 * Read only by getFailureDescription and the getters; while unset they show up in descriptions
	 * as null or 0.
	 */
	private String server;
	private String response;
	private int port;
	private int severityLevel = SL_UNKNOWN;
	/**
	 * Zero matches no EC_ constant, so an exception built without a code gets the default
	 * description.
	 */
	private int smtpReturnCode = 0;
	
	public JavaMailWrapperSendException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * errCode is stored as smtpReturnCode, the same field the three-argument int constructor
	 * fills.
	 */
	public JavaMailWrapperSendException(int severityLevel, int errCode, String msg, Throwable t) {
		super(msg, t);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = errCode;
	}
	
	public JavaMailWrapperSendException(String msg) {
		super(msg);
	}
	
	public JavaMailWrapperSendException(int severityLevel, int smtpReturnCode, String msg) {
		super(msg);
		this.severityLevel = severityLevel;
		this.smtpReturnCode = smtpReturnCode;
	}
	
	public JavaMailWrapperSendException(int severityLevel, String msg) {
		super(msg);
		this.severityLevel = severityLevel;
	}
	
	/**
	 * Example: with EC_NO_MX_RECORD_FOUND the result is getMessage() followed by a decoded suffix;
	 * with EC_NETWORK_ERROR the raw response is returned as is, possibly null.
	 */
	public String getFailureDescription() {
		switch (smtpReturnCode) {
			case EC_GENERIC_ERROR:
				return StringDecoder.decode("") + getMessage();
			case EC_NO_RECIPIENT_SPECIFIED:
				return StringDecoder.decode("");
			case EC_NO_MX_RECORD_FOUND:
				return getMessage() + StringDecoder.decode("");
			case EC_RECEIVING_SERVER_NOT_RESPONDING:
				return StringDecoder.decode("") + server + StringDecoder.decode("") + port + StringDecoder.decode("") + port + StringDecoder.decode("");
			case EC_INVALID_BANNER:
				return StringDecoder.decode("") + server + StringDecoder.decode("") + port + StringDecoder.decode("");
			case EC_SERVER_LISTENING_BUT_HELO_FAILED:
				return StringDecoder.decode("") + server + StringDecoder.decode("") + port + StringDecoder.decode("");
			case EC_CAPABILITY_NOT_SUPPORTED:
				return StringDecoder.decode("") + response;
			case EC_GREY_LISTED:
				return StringDecoder.decode("") + getMessage();
			case EC_SENDER_REJECTED:
				return StringDecoder.decode("") + response + StringDecoder.decode("");
			case EC_RECIPIENT_REJECTED:
				return StringDecoder.decode("") + response;
			case EC_DATA_REJECTED:
				return StringDecoder.decode("") + this.getResponse() + StringDecoder.decode("");
			case EC_NETWORK_ERROR:
				return response;	
		}
		// Reached for code 0, for EC_SERVICE_NOT_AVAILABLE and EC_CONNECTION_NOT_SECURE, which
		// have no case, and for any other unlisted value.
		return StringDecoder.decode("");
	}
	
	public String getResponse() {
		return response;
	}	

	public void setResponse(String response) {
		this.response = response;
	}
		
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public int getSeverityLevel(){
		return severityLevel;
	}
	public int getSmtpReturnCode() {
		return smtpReturnCode;
	}
}
