/*
 * Records user activity as audit events identified by integer codes, through one lazily created
 * instance. log() pads the code's template, asks the optional UserResolver for a user name and
 * picks the client address. It writes a line through LoggingFW for every code except CODE_20, then
 * hands a message to the optional AuditSink only when formatMessage returns non-null text.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import text.StringDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * AuditLogger is used for auditing user activity. An AuditSink and a UserResolver 
 * can be set in order to receive events and resolve user names. 
 */
public class AuditLogger {
	public static final String EMPTY_TEXT = "";
	/**
	 * Event codes 1 to 22; each has a case in getMessageTemplate, but only 3, 11, 12, 15, 18, 19,
	 * 20 and 22 reach the listener.
	 */
	public static final int CODE_8 = 8;
	public static final int CODE_19 = 19;
	public static final int CODE_14 = 14;
	public static final int CODE_18 = 18;
	public static final int CODE_7 = 7;
	public static final int CODE_4 = 4;
	public static final int CODE_11 = 11;
	public static final int CODE_15 = 15;
	public static final int CODE_21 = 21;
	public static final int CODE_12 = 12;
	public static final int CODE_16 = 16;
	public static final int CODE_1 = 1;
	public static final int CODE_5 = 5;
	public static final int CODE_17 = 17;
	public static final int CODE_3 = 3;
	public static final int CODE_20 = 20;
	public static final int CODE_13 = 13;
	public static final int CODE_9 = 9;
	public static final int CODE_6 = 6;
	public static final int CODE_2 = 2;
	public static final int CODE_22 = 22;
	public static final int CODE_10 = 10;
	/**
	 * While null, every entry carries EMPTY_TEXT as the user.
	 */
	private UserResolver resolver = null;
	/**
	 * While null, log only writes to LoggingFW.
	 */
	private AuditSink listener = null;
	private static AuditLogger instance = null;
	
	public static AuditLogger getInstance() {
		if (instance == null) {
			instance = new AuditLogger();
		}
		return instance;
	}


	/**
	 * An unknown code matches no case and returns EMPTY_TEXT, which log still pads and writes.
	 */
	protected String getMessageTemplate(final int code) {
		String s = EMPTY_TEXT;
		switch (code) {
		case CODE_1:
			s = StringDecoder.decode("");
			break;
		case CODE_15:	s = StringDecoder.decode("");break;
		case CODE_5:	s = StringDecoder.decode("");break;
		case CODE_11:	s = StringDecoder.decode("");break;
		case CODE_16:	s = StringDecoder.decode("");break;
		case CODE_18:	s = StringDecoder.decode("");break;
		case CODE_20:	s = StringDecoder.decode("");break;
		case CODE_2:	s = StringDecoder.decode("");break;
		case CODE_10:	s = StringDecoder.decode("");break;
		case CODE_9:	s = StringDecoder.decode("");break;
		case CODE_22:	s = StringDecoder.decode("");break;
		case CODE_19:	s = StringDecoder.decode("");break;
		case CODE_4:	s = StringDecoder.decode("");break;
		case CODE_12:	s = StringDecoder.decode("");break;
		case CODE_17:	s = StringDecoder.decode("");break;
		case CODE_6:	s = StringDecoder.decode("");break;
		case CODE_14:	s = StringDecoder.decode("");break;
		case CODE_7:	s = StringDecoder.decode("");break;
		case CODE_21:	s = StringDecoder.decode("");break;
		case CODE_13:	s = StringDecoder.decode("");break;
		case CODE_8:	s = StringDecoder.decode("");break;
		case CODE_3:	s = StringDecoder.decode("");break;
		}
		return s;
	}

	// returns null for events that are not passed on to the listener
	private String formatMessage(final int code, final String details) {
		String s = null;
		// Codes 18 and 19 send fixed text and drop details; the other six append details, so null
		// details become the text null.
		switch (code) {
		case CODE_3:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		case CODE_11:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		case CODE_12:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		case CODE_15:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		case CODE_18:	s = StringDecoder.decode("");break;
		case CODE_19:	s = StringDecoder.decode("");break;
		case CODE_20:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		case CODE_22:	s = new StringBuilder(StringDecoder.decode("")).append(details).toString();break;
		// Any other code yields null, which log treats as not forwarded.
		default:	s = null;break;
		}
		return s;
	}
	
	private AuditLogger() {
	}

	public void log(HttpServletRequest req, final int code, String details) {
		// The padded template is also the typeOfEvent passed to the sink.
		final String msg = FileUtils.pad(getMessageTemplate(code), 15, ' ');
		String user = EMPTY_TEXT;
		if (resolver != null) {
			user = resolver.resolveUser(req);
		}
		String ip;
		// When this property matches, a non-empty header value is parsed for the address, else
		// getRemoteAddr is used; otherwise ClientAddress decides.
		if (System.getProperty(EMPTY_TEXT, EMPTY_TEXT).equals(StringDecoder.decode(""))) {
			final String val = req.getHeader(StringDecoder.decode(""));
			if (val != null && val.length() != 0) {
				ip = FileUtils.parseForwardedFor(val, true);
			} else {
				ip = req.getRemoteAddr();
			}
		} else {
		    ip = ClientAddress.getClientAddress(req);
		}
		// CODE_20 skips LoggingFW but can still reach the listener below.
		if (code != CODE_20) {
			// getSession() creates a session if the request has none.
			final String dump = new StringBuilder(String.valueOf(ip)).append(StringDecoder.decode("")).append(req.getSession().getId()).
			append(StringDecoder.decode("")).
			append(user).append(StringDecoder.decode("")).append(msg).
				append(StringDecoder.decode("")).append(details).toString();
			LoggingFW.log(10000, StringDecoder.decode(""), dump);
		}
		if (listener != null) {
			// A null result skips the sink, keeping AuditSink's never-null promise for the
			// message.
			details = formatMessage(code, details);
			if (details != null) {
				listener.record(req, ip, user, msg, details);
			}
		}
	}

	/**
	 * Passing null turns user resolution off again.
	 */
	public void setResolver(final UserResolver resolver) {
		this.resolver = resolver;
	}
	
	public void setListener(final AuditSink listener) {
		this.listener = listener;
	}
}
