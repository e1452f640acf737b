/*
 * Collects header names and fixed values as interface constants, so any class can refer to them by
 * name or by implementing the interface. The string fields are compile-time constants that the
 * compiler copies into the code that uses them. CONFIGURED_VALUE, by contrast, is computed from a
 * system property when the interface is first initialized.
 */
package com.velronia.mail.test;

import unnamed.StringDecoder;

public interface MailHeaders {

  public final static String EMPTY_VALUE_1 = "";

  public final static String EMPTY_VALUE_2 = "";

  public final static String EMPTY_VALUE_3 = "";

  public final static String EMPTY_VALUE_4 = "";

  public final static String EMPTY_VALUE_5 = "";

  public final static String EMPTY_VALUE_6 = "";

  public final static String EMPTY_VALUE_7 = "";

  /**
   * Message-ID, In-Reply-To and DKIM-Signature are standard header names, and the names starting
   * with X- are extension headers.
   */
  public final static String MESSAGE_ID_HEADER = "Message-ID";

  public final static String IN_REPLY_TO_HEADER = "In-Reply-To";

  public final static String IMAP_FETCHER_HEADER = "X-SM-ImapFetcher";

  public final static String RECIPIENT_HEADER = "X-SMRecipient";

  public final static String LCID_HEADER = "X-LCID";

  public final static String DESTINATION_SERVER_HEADER = "X-SMDestinationServer";

  public final static String BYPASS_HEADER = "X-BYPSHEADER";

  public final static String POP3_FETCHER_RECIPIENT_HEADER = "X-SM_Pop3FetcherRecipient";

  public final static String CLASSIFICATION_HEADER = "X-SMClassification";

  public final static String SCORE_HEADER = "X-SMScore";

  public final static String LARGE_FILE_WEB_HEADER = "X-LargeFileDetachedToWeb";

  public final static String HELO_IN_ENVELOPE_HEADER = "X-SM_HeloStrInEnvelope";

  public final static String DESIRED_ENV_SENDER_HEADER = "X-SMDesiredEnvSender";

  public final static String B4_FIXUP_RECIPIENTS_HEADER = "X-SM-B4FixupRecipients";

  public final static String TRANSFORM_ID_HEADER = "X-SM_TRANSFORM_ID";

  public final static String APPR_TRANSFORM_HEADER = "X-SM-ApprTransform";

  public final static String TRACK_RETURN_HEADER = "X-SM_TRACK_RETURN";

  public final static String FORGED_SENDER_HEADER = "X-SMForgedSender";

  public final static String DKIM_SIGNATURE_HEADER = "DKIM-Signature";

  public final static String ENVELOPE_FROM_HEADER = "X-SM_EnvelopeFrom";

  public final static String E2E_ENCRYPTED_HEADER = "X-SM_E2E_Encrypted";

  public final static String CUSTOM_AUTH_HEADER = "X-SMCustomAuth";

  public final static String MAILING_LIST_HEADER = "X-SM_MAILING_LIST";

  public final static String RECEIVED_ON_HEADER = "X-SM_RECEIVED_ON";

  public final static String SENT_TO_DEV_NULL_HEADER = "X-SMSentToDevNull";

  public final static String PROXY_HEADER = "X-SM_Proxy";

  public final static String REVERSE_DNS_HEADER = "X-SM_ReverseDNS";

  /**
   * Interface fields are implicitly final, so this value is read only once, at initialization. The
   * decoded default is used when the property is absent, and a non-numeric result makes parseInt
   * throw, which surfaces as ExceptionInInitializerError on the first use of this field.
   */
  public static int CONFIGURED_VALUE = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
}
