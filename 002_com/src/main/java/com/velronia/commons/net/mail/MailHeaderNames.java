/*
 * Gathers header names as string constants, so code that writes and code that reads message
 * headers use the same spelling. Most are custom X- headers; a few are standard mail header names.
 * The one int constant is fixed when the interface is loaded, from a system property with a
 * default; if that text does not parse as an int, Integer.parseInt throws and the interface fails
 * to initialize.
 */
package com.velronia.commons.net.mail;

import unnamed.StringDecoder;

/**
 * Names of mail headers used by the server.
 */
public interface MailHeaderNames {

	public static final String DESTINATION_SERVER = "X-SMDestinationServer";
	
	public static final String EMPTY_1 = "";
	
	public static final String SENT_TO_DEV_NULL = "X-SMSentToDevNull";
	
	public static final String RECEIVED_ON = "X-SM_RECEIVED_ON";
	
	public static final String LARGE_FILE_DETACHED = "X-LargeFileDetachedToWeb";	
	
	public static final String RECIPIENT = "X-SMRecipient";
	
	public static final String POP3_FETCHER_RECIPIENT = "X-SM_Pop3FetcherRecipient";	
	
	public static final String BYPASS_HEADER = "X-BYPSHEADER";

	/**
	 * Standard mail header names, defined by mail standards rather than by this code.
	 */
	public static final String DKIM_SIGNATURE = "DKIM-Signature";

	public static final String MESSAGE_ID = "Message-ID";

	public static final String TRACK_RETURN = "X-SM_TRACK_RETURN";

	public static final String CLASSIFICATION = "X-SMClassification";
	
	public static final String TRANSFORM_ID = "X-SM_TRANSFORM_ID";

	public static final String HELO_IN_ENVELOPE = "X-SM_HeloStrInEnvelope";

	public static final String IN_REPLY_TO = "In-Reply-To";

	public static final String EMPTY_2 = "";
	
	public static final String DESIRED_ENV_SENDER = "X-SMDesiredEnvSender";

	public static final String FORGED_SENDER = "X-SMForgedSender";

	public static final String PROXY = "X-SM_Proxy";

	public static final String ENVELOPE_FROM = "X-SM_EnvelopeFrom";

	public static final String EMPTY_3 = "";

	public static final String EMPTY_4 = "";

	public static final String EMPTY_5 = "";

	public static final String EMPTY_6 = "";

	public static final String SCORE = "X-SMScore";

	public static final String CUSTOM_AUTH = "X-SMCustomAuth";

	public static final String APPR_TRANSFORM = "X-SM-ApprTransform";

	public static final String REVERSE_DNS = "X-SM_ReverseDNS";

	public static final String EMPTY_7 = "";

	public static final String IMAP_FETCHER = "X-SM-ImapFetcher";

	public static final String B4FIXUP_RECIPIENTS = "X-SM-B4FixupRecipients";

	public static final String E2E_ENCRYPTED = "X-SM_E2E_Encrypted";
	
	public static final String LCID = "X-LCID";
	
	public static final String MAILING_LIST = "X-SM_MAILING_LIST";

	/** Read from a system property when the interface is loaded */
	public static final int CONFIGURED_VALUE = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

}
