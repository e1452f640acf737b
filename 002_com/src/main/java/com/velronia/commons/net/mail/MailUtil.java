/*
 * Wraps one JavaMail Session, Store and open Folder for reading, composing and sending mail, next
 * to static helpers that parse raw messages and walk their MIME parts. A constructor fills host,
 * port, credentials and a store URL kept in the charset field, then configureProperties or
 * initSession builds the Session and, when that URL is set, the Store. Reading goes through
 * connect, then openFolder with loadMessages or refreshMessages to fill messages; the index-based
 * getters then use fetchMessage, which may hand out a cached copy. Outgoing mail is built by
 * createMessage or composeMessage and sent by send, while deliverMessage and saveMessage hand raw
 * MailMessage data to SmtpTransport.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.smtp.SmtpTransport;
import com.velronia.mail.util.net.smtp.SmtpStatus;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.search.HeaderTokenizer;
import com.velronia.search.TextToken;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import javax.mail.Header;
import javax.mail.internet.ParseException;
import unnamed.StringDecoder;
import com.velronia.commons.util.TempFileManager;
import com.velronia.mail.test.ConnectionTester;
import com.velronia.mail.test.Handler;
import com.velronia.mail.test.MessageInfo;
import com.velronia.mail.test.MailProcessingException;
import com.velronia.mail.test.MailHeaders;
import com.velronia.mail.test.MessageData;
import com.velronia.mail.test.HeaderInfo;
import com.velronia.mail.test.MailTracker;
import com.velronia.commons.util.xml.LookupTable;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.core.util.text.Utils;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.GregorianCalendar;
import javax.mail.FetchProfile;
import javax.mail.UIDFolder;
import com.sun.mail.pop3.POP3Folder;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import com.beetstra.jutf7.CharsetProvider;
import com.velronia.commons.util.ByteCodec;
import javax.mail.BodyPart;
import com.sun.mail.imap.IMAPFolder;
import java.io.FileInputStream;
import javax.mail.NoSuchProviderException;
import javax.mail.Transport;
import java.io.LineNumberReader;
import java.io.StringReader;
import javax.mail.AuthenticationFailedException;
import javax.mail.MethodNotSupportedException;
import com.velronia.core.util.net.smtp.ConfiguredSmtpClient;
import java.net.URLEncoder;

public class MailUtil implements ConnectionTester, MailHeaders {

	/**
	 * Source tag passed to log calls from some static methods, which have no instance to pass.
	 */
	private static final String LOG_SOURCE = "JavaMailWrapper";


	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_BODY = "";
	public static final String EMPTY_SUBJECT = "";

	public static final String IMAP_PROTOCOL = "imap";
	public static final String POP3_PROTOCOL = "pop3";
	public static final String IMAPS_PROTOCOL = "imaps";
	
	public static final int NO_ERROR 	= 0;

	public static final int MAX_RETRIES = 8;

	/**
	 * collectParts uses the same literal as the name of the placeholder record it adds for a body
	 * part it cannot read.
	 */
	public static final String INVALID_FILE_NAME = "TRICKY_FILE_NAME.BAD";

	/**
	 * The modes are bit values, so they can be combined: MODE_READ | MODE_WRITE is 5 and MODE_READ
	 * | MODE_APPEND is 3.
	 */
	public static final int MODE_READ 			= 1;
	
	public static final int MODE_APPEND 		= 2;
	
	public static final int MODE_WRITE 			= 4;

	public static final int FLAG_SEEN = 0x0010;

	/**
	 * FLAG_READ and FLAG_DELETE are separate bits of one byte, so both together are 0x03.
	 */
	public static final byte FLAG_READ = 0x01;

	public static final byte FLAG_DELETE = 0x02;

	/**
	 * 32 bytes; collectParts declares its own local BUFFER_SIZE of 2048, which hides this field
	 * inside that method.
	 */
	public static final int BUFFER_SIZE = 0x20;

	/**
	 * Folder currently in use
	 */
	protected Folder folder;

	
	/**
	 * Despite its name, holds the store URL: initSession turns it into a URLName to get the Store,
	 * and createMessage parses it to log its host and user. The ten-argument constructor builds it
	 * from protocol, encoded user and password, and host.
	 */
	protected String charset;
	/**
	 * Used as the From address by createMessage and wrapInMessage, and also as the filter
	 * getOtherRecipients uses to leave out matching recipients; setFrom and setExcludeFilter both
	 * write it.
	 */
	protected String fromAddress;

	protected boolean debug 		= false;
	/**
	 * closed and debug come from constructor arguments or from config.getProtocol(), and
	 * configureProperties reads both; debug also picks the transport name that send asks the
	 * session for.
	 */
	protected boolean closed 		= false;
	/**
	 * configureProperties reads this to pick the store and retrieval property names. The
	 * ten-argument constructor sets it for imaps, and setVerbose2 also writes it.
	 */
	protected boolean changed 		= false;
	/**
	 * When true, send first copies the whole message text into errorMessage; setAutoDelete writes
	 * it.
	 */
	protected boolean authenticated;
	/**
	 * When true, createMessage, wrapInMessage and forwardMessage add a header whose value comes
	 * from generateId; setLogging writes it.
	 */
	protected boolean bypassHeader;
	/**
	 * Decides in initSession whether the Session gets a PasswordAuthenticator built from username
	 * and password, and in configureProperties whether an extra transport entry is added.
	 */
	protected boolean authenticate;
	
	/**
	 * Loaded messages of the open folder, indexed from 0 and replaced whole by loadMessages. The
	 * index-based getters compare against its size, so they need it loaded first.
	 */
	protected List<MessageHolder> messages;
	
	/**
	 * Built by initSession; createMessage refuses to work while it is null.
	 */
	protected Session session;
	/**
	 * Stays null unless charset held a non-empty store URL when initSession ran; connect,
	 * openFolder and close all use it.
	 */
	protected Store store;
	/**
	 * Despite its name, used as the display name of the From address by createMessage and
	 * wrapInMessage; setSenderName and setCurrentFolderName both write it.
	 */
	protected String currentFolderName;
	
	
	
	/**
	 * Holds a status text: loadFolders and openFolder set it when the store has no default folder
	 * or the named folder is not found, and getFolderName returns it.
	 */
	protected String folderName;
	
	
	
	/**
	 * Parsed messages, keyed by message number
	 */
	protected Hashtable<Integer, MimeMessage> messageCache;
	
	/**
	 * The ten-argument constructor stores username and password URL-encoded; send logs the
	 * username and initSession passes both to PasswordAuthenticator.
	 */
	protected String username;
	
	protected String password;
	


	/**
	 * Flags each listed message as deleted, logging and skipping any that fail, and expunges the
	 * folder only when it reaches the last entry with releaseFolder true. Example: for [3, 7] with
	 * releaseFolder true, message 3 is flagged, then 7 is flagged and the folder expunged. If
	 * flagging the last entry throws, the expunge is skipped as well, since both sit in the same
	 * try.
	 */
	public void deleteMessages(List<Integer> messageNumbers, boolean releaseFolder) {
		int i = 0;

		while (i < messageNumbers.size()) {
			try {
				// With false, fetchMessage returns the live folder message rather than a cached
				// copy, so the flag reaches the folder.
				Message m = fetchMessage(messageNumbers.get(i), false);
				m.setFlag(Flags.Flag.DELETED, true);
				if (i == (messageNumbers.size() - 1) && releaseFolder) {
					folder.expunge();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			i++;
		}
	}

	/**
	 * Wraps the existing content of the message into a multipart and adds
	 * the given attachments to it.
	 * 
	 * @param message
	 *            MimeMessage to set the content on
	 * @param textMessage
	 *            Default text of the message
	 * @param attachments
	 *            Attachments; either MessageData objects (added inline),
	 *            File objects or file names
	 * @param html
	 *            True if the text is HTML. If no text is given, this is
	 *            determined from the content type of the message.
	 * @param addSubType
	 *            True to set a sub type on the multipart
	 * @throws MessagingException
	 */
	private void setContentWithAttachments(MimeMessage message, String textMessage, List<?> attachments, boolean html,
			boolean addSubType) throws MessagingException {
		// The new multipart becomes the message content only in the two branches below; content
		// that is neither a String nor a MimeMultipart is left as it was.
		MimeMultipart multipart = new MimeMultipart();
		Object content;
		try {
			content = message.getContent();
			if (content != null) {
				if (content instanceof java.lang.String) {
					if (textMessage == null) {
						textMessage = (String) content;
						// The html flag is worked out from the message's Content-Type only when
						// the caller gave no text; given text keeps the caller's flag.
						html = message.getContentType() != null
								&& message.getContentType().toLowerCase().contains(unnamed.D.k(""));
					}
					MimeBodyPart part = new MimeBodyPart();
					if (html) {
						part.setText(textMessage, "UTF-8", unnamed.D.k(""));
					} else {
						part.setText(textMessage, "UTF-8");
					}
					if (addSubType){
						multipart.setSubType(unnamed.D.k(""));
					}
					multipart.addBodyPart(part);					
					message.setContent(multipart);
				} else if (content instanceof MimeMultipart) {
					MimeMultipart mimeMultipart = (MimeMultipart) content;
					MimeBodyPart part = new MimeBodyPart();
					// The old multipart is nested whole inside one body part of the new one, so
					// the tree gains one level each time this method runs.
					part.setContent(mimeMultipart);
					multipart.addBodyPart(part);
					message.setContent(multipart);					
				}
			} else {
				LoggingFW.log(20000, this, unnamed.D.k(""));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
		
		
		// Attachments go into the same multipart object that one of the branches above set as
		// content, so they show up in the message without another setContent.
		for (int i = 0; i < attachments.size(); i++) {
			File attachment = null;
			// MessageData fields are reused here: content holds the bytes, subject the MIME type,
			// sender the file name and recipient the Content-ID. The part is marked inline.
			if (attachments.get(i) instanceof MessageData) {
				MessageData md = (MessageData) attachments.get(i);
				MimeBodyPart m = new MimeBodyPart();
				ByteArrayDataSource dataSource = new ByteArrayDataSource(md.getContent(), md.getSubject());
				m.setDataHandler(new DataHandler(dataSource));			
				m.setFileName(md.getSender());
				m.setContentID(md.getRecipient());
				m.setDisposition (Part.INLINE);
				multipart.addBodyPart(m);

			} else {
				if (attachments.get(i) instanceof File) {
					attachment = (File) attachments.get(i);
				} else if (attachments.get(i) instanceof String) {
					attachment = new File(attachments.get(i).toString());
				}
				// Files that do not exist, and list entries of any other type, are skipped without
				// a log entry.
				if (attachment != null && attachment.exists()) {
					MimeBodyPart part = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(attachment);
					part.setDataHandler(new DataHandler(fds));
					part.setFileName(fds.getName());
					multipart.addBodyPart(part);
				}
			}
		}
	}


	/**
	 * Returns the first sender address of the message
	 * 
	 * @param messageOnFolder
	 *            Index of the message on the current folder
	 * @return the sender or an empty string
	 * @throws VelroniaException
	 */
	public String getSender(int messageOnFolder) throws VelroniaException {
		// messageOnFolder is a 0-based index into messages, not a folder message number. Gives the
		// first From address as text, or the empty default when the index is past the end, the
		// message has no From or reading fails.
		String sender = EMPTY_TEXT;
		if (messageOnFolder >= messages.size()) {
			LoggingFW.log(30000, this, unnamed.D.k(""));
			return EMPTY_TEXT;
		}
		try {
			Message msg = fetchMessage(messageOnFolder, false);
			Address [] addresses = msg.getFrom();
			if (addresses == null){
				return EMPTY_TEXT;
			}
			if (addresses.length > 0) {
				sender = addresses[0].toString();
			}
			if (sender == null) {
				sender = EMPTY_TEXT;
			}
		} catch (MessagingException e) {
			sender = EMPTY_TEXT;
		}
		return sender;
	}

	/**
	 * Creates a message that can be sent as-is or be edited.
	 * 
	 * @param sendToAddress
	 *            Email address of the recipient
	 * @param carbonCopy
	 *            Email address of the CC
	 * @param blindCarbonCopy
	 *            Email address of the BCC
	 * @param subject
	 *            Subject line
	 * @param body
	 *            Body of the message
	 * @param html
	 *            TRUE or FALSE flag indicating whether the message is in
	 *            html or not
	 * @return MimeMessage the new message
	 * @throws VelroniaException  if no recipient is given or the message cannot be built
	 */
	protected MimeMessage createMessage(String sendToAddress, String carbonCopy, String blindCarbonCopy, 
			String subject, String body, boolean html) throws VelroniaException  {
		
		// Needs the session that initSession built, because the MimeMessage is created from it.
		if (session == null) {
			throw new VelroniaException(unnamed.D.k(""));
		}

		MimeMessage msg = new MimeMessage(session);
		InternetAddress [] toRecipients  = null;
		InternetAddress [] ccRecipients  = null;
		InternetAddress [] bccRecipients = null;

		// Fails unless at least one of To, CC and BCC has non-blank text. Each non-null field is
		// then parsed on its own, so a blank CC next to a valid To still goes through
		// InternetAddress.parse.
		if (!(((sendToAddress == null || sendToAddress.trim().equals("") ) && (carbonCopy == null || carbonCopy.trim().equals(""))&& (blindCarbonCopy == null || blindCarbonCopy.trim().equals(""))))) {
			try {
				if (sendToAddress != null) {
					// Strict is false, so parsing is lenient and also accepts simple addresses
					// separated by spaces.
					toRecipients = InternetAddress.parse(sendToAddress, false);
					msg.setRecipients(Message.RecipientType.TO, toRecipients);
				}
				if (carbonCopy != null) {
					ccRecipients = InternetAddress.parse(carbonCopy, false);
					msg.setRecipients(Message.RecipientType.CC, ccRecipients);
				}

				if (blindCarbonCopy != null) {
					bccRecipients = InternetAddress.parse(blindCarbonCopy, false);
					msg.setRecipients(Message.RecipientType.BCC, bccRecipients);  
				}
				if (subject != null) {
					msg.setSubject(subject, "UTF-8");
				}
				// Only the host and user part of the store URL in charset are written to the log.
				URLName urlName = new URLName(charset == null ? "" : charset);
				LoggingFW.log(10000, this, unnamed.D.k("") + urlName.getHost() + unnamed.D.k("") + urlName.getUsername());
				// The two-argument InternetAddress constructor encodes the display name, which is
				// why UnsupportedEncodingException is caught below.
				msg.setFrom(new InternetAddress(fromAddress, currentFolderName));
				// replyTo is written by setReplyTo; null or empty leaves the Reply-To header out.
				if (replyTo != null && replyTo.length() > 0) {
					msg.setReplyTo(InternetAddress.parse(replyTo, false));
				}
				msg.setSentDate(new Date(System.currentTimeMillis()));
				if (body != null) {
					if (html) {
						msg.setText(body, "UTF-8", unnamed.D.k(""));
					} else {
						msg.setText(body, "UTF-8");
					}
				}
				if(bypassHeader){			
					msg.addHeader("X-BYPSHEADER", generateId());
				}
			} catch (UnsupportedEncodingException e){
				// Every failure comes back as VelroniaException, but only the encoding failure
				// keeps its cause.
				throw new VelroniaException(e.getMessage(), e);
			} catch (AddressException e) {
				throw new VelroniaException(e.getMessage());
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage());
			}
		}else {
			throw new VelroniaException(unnamed.D.k(""));
		}
		
		return msg;
	}

	/**
	 * Connects to the given SMTP server and returns its capabilities, 1 if
	 * it only answers HELO, or zero (0) if it cannot be probed.
	 * 
	 * @param hostName  Name of the host
	 * @param portNumber  Port of the host
	 * @return  int  Value indicating the capabilities
	 * 
	 */
	public int probeServer(String hostName, int portNumber) {
		// 0 means not probed. It stays 0 when connecting or greeting throws, since every Throwable
		// is caught below and only the value found so far is returned.
		int isvalid = 0;
		SmtpTransport smtpClient = new SmtpTransport();

		try {
			smtpClient.connect(hostName, portNumber);
			if (!SmtpStatus.isValid(smtpClient.getRemoteAddress().getHostName())) {
				smtpClient.disconnect();
			}
			// A working EHLO gives the value from getCapabilities; if only the fallback greeting
			// works the result is 1, and otherwise it stays 0.
			if (smtpClient.ehlo()) {
				isvalid = smtpClient.getCapabilities();
			} else if (smtpClient.checkLocalHostEhlo()) {
				isvalid = 1;
			} else {
				smtpClient.disconnect();
			}
			smtpClient.disconnect();
		} catch (Throwable e) {
			// probing failed; report what was found so far
		}

		return isvalid;

	}

	/**
	 * Checks an email address: 2 if the address is invalid, 1 if a lookup
	 * for its domain returns entries and 3 otherwise.
	 * @param email
	 * @return status code
	 */
	public static int getAccountStatus(String email) {
		// An address that fails isValidEmail gives 2 without any lookup. Otherwise the domain of
		// the bare address is looked up with DnsResolver: a null or empty result gives 3 and any
		// entry gives 1.
		if (!isValidEmail(email)) {
			return 2;
		}
		String address = getDomain(extractAddress(email));
		List mailServer = DnsResolver.resolveRecords(null, address);
		if (mailServer == null || mailServer.size() == 0) {
			return 3;
		}
		return 1;
	}

	/**
	 * Opens the folder and loads its most recent messages.
	 * 
	 * @param folderName
	 *            Name of the folder
	 * @param ageOfMessagesInDays
	 *            Number of messages to go back from the last one
	 * @param releaseFolder
	 *            Passed on when opening the folder
	 * @return Value returned when opening the folder
	 * @throws MessagingException
	 */
	public int deleteOldMessages(String folderName, int ageOfMessagesInDays, boolean releaseFolder) throws MessagingException {
		// Despite the names, nothing is deleted and the count is not in days: ageOfMessagesInDays
		// is how many messages to go back from the last one. Example: 50 messages and 10 give
		// getMessages(40, 50), which is 11 messages because both ends are included.
		int messageCount = openFolder(folderName, releaseFolder);
		
		if (messageCount >= 0) {
			int start = Math.max(1, messageCount - ageOfMessagesInDays);
			Message [] message = folder.getMessages(start, messageCount);
			// Replaces the loaded list instead of adding to it.
			loadMessages(message);
		}
		return messageCount;
	}

	/**
	 * A null body is refused before composing. composeMessage builds the message and
	 * sendToRecipients sends it; any failure arrives as VelroniaException, so true is the only
	 * value ever returned.
	 */
	public boolean sendMessage(String sendTo, String cc, String bcc, String subject, String body, boolean html,
			List<?> attachments) throws VelroniaException {
		if (body == null) {
			throw new VelroniaException(unnamed.D.k(""));
		}
		MimeMessage msg = composeMessage(sendTo, cc, bcc, subject, body, html, attachments);
		sendToRecipients(msg);
		return true;
	}

	/**
	 * Parses a String of email addresses and returns each address as part of
	 * an array.
	 * 
	 * @param emailIDs
	 *            String of email addresses
	 * @return String[] An array containing each address, or null
	 */

	public static String [] parseAddresses(String emailIDs) {
		try {
			// Strict parsing: one address that breaks the syntax fails the whole list and null is
			// returned. getAddress drops display names, so a named address in angle brackets gives
			// only the bracketed part.
			InternetAddress [] tmpAddresses = InternetAddress.parse(emailIDs, true);
			if (tmpAddresses == null) {
				return null;
			}
			String [] result = new String [tmpAddresses.length];

			for (int index = 0; index < tmpAddresses.length; index++) {
				result[index] = tmpAddresses[index].getAddress();
			}

			return result;
		} catch (AddressException e) {
			LoggingFW.log(10000, LOG_SOURCE, e.getMessage());
			return null;
		}
	}

	/**
	 * Builds the MimeMessage, with the sub type flag set.
	 * 
	 * @return MimeMessage object
	 * @throws VelroniaException
	 */
	public static MimeMessage buildMessage(
			String fromAddress,
			String toRecipients, 
			String ccRecipients, 
			String bccRecipients, 
			String subject,
			String body, 
			String attachments, 
			String displayName,
			boolean html, 
			boolean bypassMail, 
			Handler handler) throws VelroniaException {

		// Arguments go across by position, not by name: fromAddress lands in buildMimeMessage's
		// charset, html in attachSmTag, bypassMail in allowRolling, and the constant true fills
		// entireTextIsEmail.
		return buildMimeMessage(
				fromAddress,
				toRecipients,
				ccRecipients,
				bccRecipients,
				subject,
				body,
				attachments,
				displayName,
				html, 
				bypassMail, 
				true,
				handler);
	}
	
	/**
	 * Extracts the mailbox name from the given URL: the scheme specific part
	 * up to the first '!' character.
	 * 
	 * @param url
	 *            URL of the mailbox
	 * @return the mailbox name or an empty string
	 */
	public static String getMailboxName(String url) {
		String account = EMPTY_TEXT;
		URI u;
		try {
			// Example: 'mbox:acct!INBOX' has the scheme specific part 'acct!INBOX', so the result
			// is 'acct'; text without '!' is returned whole, and text that is not a URI gives the
			// empty default.
			u = new URI(url);
			account = u.getSchemeSpecificPart();
			if (account == null) {
				return EMPTY_TEXT;
			}
			int spec = account.indexOf('!');
			if (spec < 0) {
				return account;
			}
			return account.substring(0, spec);
		} catch (URISyntaxException e) {
			LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + url);
		}

		return EMPTY_TEXT;
	}

	/**
	 * Passes the message and the credentials on without the two optional
	 * arguments.
	 * 
	 * @param host
	 * @param msg
	 * @param userName
	 * @param password
	 * @return result of the call
	 * @throws VelroniaException 
	 */
	public static boolean checkLogin(String host, MailMessage msg, String userName, String password) throws VelroniaException {
		// Despite its name, this calls the six-argument saveMessage, which sends msg. By position,
		// host becomes destinationSpec, userName the from and password the to; the two nulls are
		// the login, so a plain SmtpTransport is used.
		return saveMessage(host, msg, userName, password, null, null);
	}

	
	
	/**
	 * Returns the list of all recipients of the message.
	 */
	public String getAllRecipients(int messageID) throws VelroniaException {
		// Joins all recipients (To, CC and BCC, in getAllRecipients order) with a fixed separator.
		// An index past the end gives the empty default, while a read failure is thrown.
		String recipients = EMPTY_TEXT;
		if (messageID >= messages.size()) {
			LoggingFW.log(30000, this, unnamed.D.k(""));
			return EMPTY_TEXT;
		}
		try {
			Message message = fetchMessage(messageID, false);
			Address[] all = message.getAllRecipients();
			if (all == null) {
				return recipients;
			}
			for (int i = 0; i < all.length; i++) {
				if (i > 0) {
					recipients += unnamed.D.k("");
				}
				recipients += all[i].toString();
			}
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
		return recipients;
	}

	/**
	 * Composes a new message based on the parameters that are provided
	 * 
	 * @param content  Content of the message
	 * @param subject  Subject line
	 * @param to       Email address of the recipient
	 * @param cc       Email address of the person to be carbon copied
	 * @param bcc      Email address of the person to be blind carbon copied
	 * @param mailbox  Passed to {@code setCurrentFolderName}
	 * @param urls     Passed to {@code setExcludeFilter}
	 * @param html     True if the content is HTML or false otherwise
	 * @param send     True to send the message as well
	 * @param bypassHeader  True to add the bypass header
	 * @param fromAddress  Required when the message is sent
	 * @param sender   Sender address, set when it is a valid email address
	 * @param files    Attachments
	 * @return  MimeMessage object of the newly created message
	 * @throws VelroniaException  
	 */
	public static MimeMessage prepareMessage(
			String content, 
			String subject, 
			String to, 
			String cc, 
			String bcc, 
			String mailbox, 
			String urls, 
			boolean html, 
			boolean send, 
			boolean bypassHeader,
			String fromAddress,
			String sender,
			List<?> files) throws VelroniaException {

		// A blank fromAddress is refused only when send is true, so a draft can be built without
		// one.
		if ((fromAddress != null && fromAddress.trim().length() != 0) || !send) {
		
			// Through the four- and six-argument constructors, fromAddress becomes the server
			// host, with empty user and password and no authentication. setExcludeFilter then sets
			// the From address from urls, and the display name comes from mailbox.
			MailUtil hd = new MailUtil(fromAddress, EMPTY_TEXT, EMPTY_TEXT, false);
			hd.setCurrentFolderName(mailbox);
			hd.setExcludeFilter(urls);
			hd.bypassHeader = bypassHeader;
			try {
				MimeMessage m = hd.composeMessage(to, cc, bcc, subject, content, html, files);
				// The Sender header is set only for an address that passes isValidEmail.
				if (sender != null &&  MailUtil.isValidEmail(sender)){
					m.setSender(new InternetAddress(sender));
				}
				if (send) {
					hd.sendToRecipients(m);
				}
				return m;
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		} else {
			throw new VelroniaException(
					unnamed.D.k("") +
					extractAddress(to) +
					unnamed.D.k("") +
					unnamed.D.k(""));
		}
	}

	/**
	 * Loads the messages in the specified range into the store
	 * 
	 * @param i
	 *            Index to the first message
	 * @param j
	 *            Index to the last message
	 * @return int Number of loaded messages
	 */
	public int loadMessages(int i, int j) throws MessagingException {
		// Message numbers are 1-based with both ends included, as Folder.getMessages expects. The
		// cache is cleared because its keys are list indexes, and after the reload they would
		// point at other messages.
		Message [] message = folder.getMessages(i, j);
		loadMessages(message);
		
		// clear the cache
		if (messageCache != null) {
			messageCache.clear();
		}
		
		return messages.size();
	}

	/**
	 * Converts a file in MIME format into a list of message parts.
	 * @param file  File to be converted
	 * @return  list of message parts 
	 * @throws MessagingException  
	 * @throws IOException  
	 * @throws VelroniaException  
	 */
	public static List<MimePart> parseMessageFile(File file, boolean processBody, boolean processElement)
			throws IOException, MessagingException, VelroniaException {
		// loadMessage throws FileNotFoundException for a missing file; processBody and
		// processElement go to getAttachments as skipByDisposition and computeSizes.
		MimeMessage m = loadMessage(file);
		return MailUtil.getAttachments(m, processBody, processElement);
	}

	
	/**
	 * Returns CC of this message
	 * @param messageOnFolder
	 * @return CC recipients
	 */
	public String getCc(int messageOnFolder){
		return getRecipients2(messageOnFolder, Message.RecipientType.CC);
	}

	/**
	 * Parses the message (specified by the sequence number) and adds its parts to the given Vector.
	 */
	public int readMessageParts(int messageID, Vector<MimePart> messageParts) throws VelroniaException {
		// Reads the cached copy through fetchMessage, and listParts collects with attachment
		// loading on. The returned count is the vector size after adding, so it includes parts
		// already in the vector.
		Message message = fetchMessage(messageID, true);
		return listParts(message, messageParts);
	}

	/**
	 * Convert the specified addresses to InternetAddress objects
	 * 
	 * @param addressStrings Addresses in String format; an entry may hold several addresses
	 * @return Array of Address objects, or null if none could be parsed
	 */
	public static Address [] toAddresses(String[] addressStrings) {
		if (addressStrings == null) {
			return null;
		}
		Address[] internetAddress;
		List<InternetAddress> v = new ArrayList<InternetAddress>(addressStrings.length);
		for (int i = 0; i < addressStrings.length; i++) {
			try {
				if (addressStrings[i] != null) {
					// An entry holding the separator text after its first character is split into
					// tokens, each trimmed and parsed; any other entry is parsed whole.
					if (addressStrings[i].indexOf(unnamed.D.k("")) > 0) {
						StringTokenizer st = new StringTokenizer(addressStrings[i], unnamed.D.k(""));
						while (st.hasMoreTokens()) {
							String s = st.nextToken();
							if (s != null) {
								v.add(new InternetAddress(s.trim()));
							}
						}
					} else {
						v.add(new InternetAddress(addressStrings[i]));
					}
				}
			} catch (AddressException e) {}
		}		
		if (v.size() == 0) {
			internetAddress = null;
		} else {
			// toArray with a one-element array still returns an array of exactly v.size() entries.
			internetAddress = v.toArray(new Address[1]);
		}
		return internetAddress;
	}
	
	/**
	 * Returns the number of messages on the given folder.
	 * 
	 * @param folderName
	 *            Name of the folder
	 * @return int Value representing the number of messages on the given folder
	 * @throws MessagingException
	 */
	public int countMessages(String folderName) throws MessagingException {
		// Opens the folder read-write and reloads messages as a side effect; the result is
		// openFolder's count, or -1.
		return refreshMessages(folderName, false);
	}



	/**
	 * Returns an attachment inside the specified message
	 * 
	 * @param msg
	 *            Message that contains the attachment
	 * @param attachmentName
	 *            Name of the attachment
	 * @param contentId
	 *            Content ID of the attachment
	 * @return MailAttachment the first matching attachment that could be read, or null
	 * @throws VelroniaException  
	 */
	public static MailAttachment findAttachment(MimeMessage msg, String attachmentName,
			String contentId) throws VelroniaException {
		if (msg != null) {
			MailAttachment a = new MailAttachment();
			Vector<MimePart> parts = new Vector<MimePart>(20, 20);
			// false turns attachment loading off, so collectParts keeps the Part object and empty
			// text for non-text stream parts, which is why the read below tries getPart() first.
			int attCnt = collectParts(msg, parts, false);
			LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + attCnt);
			for (int i = 0; i < parts.size(); i++) {
				MimePart part = parts.elementAt(i);
				LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + part.getName());
				// collectParts stores a part's file name as its subject and the Content-ID as its
				// filename. So here the Content-ID is compared with attachmentName, bare or with
				// fixed text around it, and the file name with contentId.
				String subjectValue = part.getSubject();
				if (subjectValue == null){
					subjectValue = unnamed.D.k("");
				}
				String fileName = part.getFilename();
				if (fileName == null){
					fileName = unnamed.D.k("");
				}
				// We use the given attachment name or the content ID
				if (fileName.equals(attachmentName)
						|| fileName.equals(unnamed.D.k("") + attachmentName + unnamed.D.k(""))
						|| subjectValue.equals(contentId)) {
					byte[] buffer;
					try {
						if (part.getPart() != null) {
							InputStream is = part.getPart().getInputStream();
							buffer = FileUtil2.readAllBytes(is);
						} else {
							buffer = part.getBytes();
						}
						a.setContent(buffer);
					} catch (Exception e) {
						LoggingFW.log(40000, LOG_SOURCE, unnamed.D.k("") + e.getMessage());
						// A matching part that cannot be read is logged, and the search goes on to
						// the next parts.
						continue;
					}
					a.setFileName(part.getName());
					a.setMimeType(part.getSubject());
					return a;
				} else {
					LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + part.getSubject());
				}
			}
		}
		
		return null;
	}



	/**
	 * Attach files to the mail
	 * 
	 * @param mailfile
	 *            A valid email message
	 * @param files
	 *            Files that have to be attached
	 * @return the message with the files attached
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	public MimeMessage attachFiles(InputStream mailfile, List<File> files) throws MessagingException, IOException {

		// Missing files are only logged in this loop; they are still handed to attachFile below.
		for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
			File file = iter.next();
			if (!file.exists()) {
				LoggingFW.log(30000, this, unnamed.D.k("") + file + unnamed.D.k(""));
			}
		}

		// parseMessage builds its own Session from the system properties, so the input is parsed
		// apart from this instance's session.
		MimeMessage origMessage = parseMessage(mailfile);
		MimeMessage mailMessage = new MimeMessage(Session.getInstance(new Properties()));
		String contentType = origMessage.getContentType();
		MimeTypeMap mt = new MimeTypeMap();

		Object content = origMessage.getContent();

		// multipart/mixed content: add the files to the existing multipart
		if ((content instanceof MimeMultipart) && (!(contentType.toLowerCase().indexOf("multipart/mixed") < 0))) {

			MimeMultipart contentPart = (MimeMultipart) content;

			for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
				File file = iter.next();
				String fileMimeType = mt.getContentTypeFor(file.getName());

				MimeBodyPart mimeBodyPart = new MimeBodyPart();
				mimeBodyPart.attachFile(file);
				// The Content-Type is the MimeTypeMap type for the file name joined to the file
				// name by a fixed text, replacing the type attachFile chose.
				mimeBodyPart.setHeader("Content-Type", fileMimeType + unnamed.D.k("") + file.getName());
				contentPart.addBodyPart(mimeBodyPart);
			}
			// saveChanges brings the headers in line with the changed multipart before the message
			// is returned.
			origMessage.saveChanges();
			return origMessage;
		} // otherwise wrap the content into a new multipart
		else {
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			// The whole old body, including a multipart/alternative, becomes the first part of a
			// new mixed multipart, followed by one part per file.
			mimeBodyPart.setContent(content, origMessage.getContentType());
			MimeMultipart mixedPart = new MimeMultipart();
			mixedPart.addBodyPart(mimeBodyPart);

			for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
				File file = iter.next();
				String fileMimeType = mt.getContentTypeFor(file.getName());

				MimeBodyPart mimeBodyPart2 = new MimeBodyPart();
				mimeBodyPart2.attachFile(file);
				mimeBodyPart2.setHeader("Content-Type", fileMimeType + unnamed.D.k("") + file.getName());
				mixedPart.addBodyPart(mimeBodyPart2);
			}

			// All header lines are copied, old Content-Type included; setContent and saveChanges
			// below then replace the type with the new multipart's.
			for (Enumeration<?> e = origMessage.getAllHeaderLines(); e.hasMoreElements();) {
				String headerLine = (String) e.nextElement();
				mailMessage.addHeaderLine(headerLine);
			}

			mailMessage.setContent(mixedPart);
			mailMessage.saveChanges();
		}

		return mailMessage;
	}


	public static void main3(String[] args) {
		new MailUtil("", StringDecoder.k(""),
				"uid", "", StringDecoder.k(""),
				StringDecoder.k(""), StringDecoder
						.k(""), "", "", false);

		try {
			MailUtil destination1 = new MailUtil(StringDecoder
					.k(""), "", "", false);
			List<String> entries = new ArrayList<String>(4);
			entries.add(StringDecoder.k(""));
			entries.add(StringDecoder.k(""));

			destination1.sendMessage("", "", "",
					StringDecoder.k(""), StringDecoder.k(
							""), false, entries);
		} catch (VelroniaException pe) {
			LoggingFW.log(40000, "", pe.getMessage());
		}
	}

	/**
	 * Walks the folder tree depth-first from sourceFolder and registers every folder in folders
	 * under its full name. When autoReconnect is true and the separator is not '/', the name is
	 * first rewritten by FileUtil2.normalizeText, given that separator. A folder whose list call
	 * fails ends only its own branch of the walk.
	 */
	private void loadFolders(Folder sourceFolder) throws MessagingException {
		if (sourceFolder == null) {
			// A null root leaves folderName empty as its status.
			folderName = "";
			return;
		}

		Folder[] folders1 = null;
		try {
			folders1 = sourceFolder.list();
		} catch (MessagingException mex) {
			return;
		}
		for (int k = 0; k < folders1.length; k++) {
			String folderName1 = folders1[k].getFullName();
			if (autoReconnect && folders1[k].getSeparator() != '/') {
				folderName1 = FileUtil2.normalizeText(folderName1,
						new StringBuilder().append(folders1[k].getSeparator())
								.toString(), "");
			}
			folders.put(folderName1, folders1[k]);

			loadFolders(folders1[k]);
		}
	}

	public static void saveMessage(MimeMessage message, File destination)
			throws IOException, MessagingException {
		// Overwrites destination with the message in RFC 822 form, as writeTo produces it.
		FileOutputStream fos = new FileOutputStream(destination);
		message.writeTo(fos);
		fos.close();
	}

	/**
	 * Reads the folders map that loadFolders fills, so the tree must be loaded first. A folder
	 * isSelectable rejects gives -1; an unknown name gives 0, since isSelectable lets null
	 * through; a read failure is logged and also gives 0.
	 */
	public int countMessages2(String folderName) {
		Folder folder1 = folders.get(folderName);
		if (!isSelectable(folder1)) {
			return -1;
		}

		int count = 0;
		if (folder1 == null) {
			return 0;
		}

		try {
			count = folder1.getMessageCount();
		} catch (MessagingException mex) {
			LoggingFW.logException(40000, this,
					StringDecoder.k("") + mex.getMessage(),
					mex);
		}

		return count;
	}

	/**
	 * Closes the current folder with expunge on, so messages flagged deleted are removed, then
	 * closes the store; failures at each step are logged and do not stop the next step.
	 */
	public void close() {
		try {
			// store.isConnected is called whenever a folder is set, so a missing store falls into
			// the generic catch and is only logged.
			if (folder != null && store.isConnected()) {
				folder.close(true);
			}
		} catch (MessagingException mex) {
			LoggingFW.log(30000, this, mex.getMessage());
		} catch (Exception e) {
			LoggingFW.logException(30000, this, StringDecoder.k("")
					+ e.getMessage(), e);
		}

		if (store != null) {
			try {
				store.close();
			} catch (MessagingException mex) {
				LoggingFW.log(30000, this, mex.getMessage());
			} catch (Exception e) {
				LoggingFW.logException(30000, this, StringDecoder.k("")
						+ e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static String getAttachmentName(Part part) {
		// Falls back from getFileName to the part's headers when no file name is set. In a header
		// with a given name, each token starting with one of two given prefixes yields the text
		// after its first '='. The last matching token wins, because the loop does not stop at a
		// match.
		String name = "";
		try {
			name = part.getFileName();
			if (name == null) {
				try {
					for (Enumeration<Header> hdrs = part.getAllHeaders(); hdrs
							.hasMoreElements();) {
						Header hdr = hdrs.nextElement();
						if (hdr.getName().equalsIgnoreCase(StringDecoder.k(""))) {
							String value = hdr.getValue();
							Tokenizer tokens = new Tokenizer(value,
									StringDecoder.k(""));
							for (int l = 0; l < tokens.countTokens(); l++) {
								if (tokens.getToken(l).trim().toLowerCase()
										.startsWith("")
										|| tokens.getToken(l).trim().toLowerCase()
												.startsWith("")) {

									int equalIndex = tokens.getToken(l).indexOf('=');
									if (equalIndex >= 0) {
										// Only the text after '=' is kept; any quotes around the
										// value stay in it.
										name = tokens.getToken(l).substring(equalIndex + 1);
									}
								}
							}
						}
						LoggingFW.log(10000, "", hdr.getName() + StringDecoder.k("") + hdr.getValue());
					}
				} catch (Throwable e) {
					LoggingFW.log(10000, "",
							StringDecoder.k("") + e.getMessage());
				}
			}
		} catch (ParseException e) {
			LoggingFW.log(10000, "", StringDecoder.k("") + e.getMessage());
		} catch (MessagingException e) {
			// On a MessagingException the headers are only logged with the disposition, and the
			// name stays empty.
			try {
				String disposition = part.getDisposition();
				for (Enumeration<Header> hdrs = part.getAllHeaders(); hdrs
						.hasMoreElements();) {
					Header hdr = hdrs.nextElement();
					LoggingFW.log(10000, "", hdr + StringDecoder.k("") + disposition);
				}
			} catch (Throwable e1) {
				LoggingFW.log(10000, "",
						StringDecoder.k("") + e1.getMessage());
			}
		}
		return name;
	}

	/**
	 * i is drawn by FileUtil2.randomIntInRange between 1000 and 10000. The result is
	 * CONFIGURED_VALUE times i, a fixed text, then i, and isValidId checks the first number is a
	 * multiple of CONFIGURED_VALUE.
	 */
	static public String generateId() {
		int i = FileUtil2.randomIntInRange(1000, 10000);
		return CONFIGURED_VALUE * i + StringDecoder.k("") + i;
	}

	/**
	 * This method builds a text representation of the message with the given
	 * message number
	 */
	public String buildMessageText(int messageNumber, boolean includeHeader) {
		// Works on the cached copy of the message. The body text is cut down in steps, then the
		// same buffer is reused to build header lines from the index-based getters followed by
		// that body.
		StringBuffer fullText = new StringBuffer(1024 * 4);
		String delimiter = StringDecoder.k("");
		// textChecked is extractText's result, which is true when the text came from HTML parts.
		boolean textChecked = extractText(fetchMessage(messageNumber, true), fullText, delimiter);

		if (fullText.length() == 0) {
			return "";
		}
		String bodyText = fullText.toString();
		int location;
		// Only the text before the first delimiter is kept.
		if ((location = bodyText.indexOf(delimiter)) >= 0) {
			bodyText = bodyText.substring(0, location);
		}

		String headerLine = StringDecoder.k("");
		List<TextToken> bounds = new ArrayList<TextToken>(5);
		// When the text matches the pattern given to HeaderTokenizer, everything up to the end of
		// the first match is dropped, and the rest is cut again where a second marker starts.
		if (HeaderTokenizer.collectMatches(bodyText, headerLine, bounds) > 0) {
			bodyText = bodyText.substring(bounds.get(0).getEnd());
			if ((location = bodyText.indexOf(StringDecoder.k(""))) > 0) {
				bodyText = bodyText.substring(0, location);
			}
		}
		// add a header
		fullText.setLength(0);
		fullText.append(StringDecoder.k(""));
		fullText.append(StringDecoder.k(""));
		fullText.append(StringDecoder.k(""));
		try {
			fullText.append(StringDecoder.k("")).append(
					getSender(messageNumber)).append(
					StringDecoder.k(""));
			fullText
					.append(StringDecoder.k(""))
					.append(
							FileUtil2.formatDateTime2(getReceivedDate2(
									messageNumber).getTime())).append(
							StringDecoder.k(""));
			fullText.append(StringDecoder.k("")).append(
					getRecipients4(messageNumber)).append(StringDecoder.k(""));
			fullText.append(StringDecoder.k("")).append(
					getSubject2(messageNumber)).append(StringDecoder.k(""));
		} catch (VelroniaException mex) {
			LoggingFW.logException(40000, this, mex.getMessage(), mex);
		}
		fullText.append(StringDecoder.k(""));
		fullText.append(StringDecoder.k(""));

		// add the body
		if (textChecked && includeHeader) {
			fullText.append(StringDecoder.k(""))
					.append(bodyText).append(
							StringDecoder.k(""));
		} else {
			fullText.append(bodyText);
		}
		return fullText.toString();
	}

	/**
	 * Arguments go to createMessage(to, cc, bcc, subject, body, html) by position: destination is
	 * the To, subject the CC, sender the BCC, strBody the subject and messageId the body, with
	 * html false.
	 */
	protected MimeMessage buildMessage(String destination,
			String subject, String sender, String strBody, String messageId)
			throws VelroniaException {
		return createMessage(destination, subject, sender,
				strBody, messageId, false);
	}

	@SuppressWarnings("unchecked")
	public static boolean extractText(Message mail, StringBuffer content,
			String delimiter) {
		// content receives the HTML text when extractPlainAndHtml reports the message is not
		// plain, and the plain text otherwise; the result is true when HTML was used.
		boolean containsHtml;
		if (mail == null) {
			return false;
		}

		StringBuffer plainText = new StringBuffer();
		StringBuffer htmlText = new StringBuffer();

		if ((containsHtml = !extractPlainAndHtml(mail, plainText, htmlText))) {
			content.append(htmlText);
		} else {
			content.append(plainText);
		}
		if (System.currentTimeMillis() > 0) {
			return containsHtml;
		}

		// never reached, the current time is always positive
		boolean result = true;
		Vector<MimePart> parts = new Vector<MimePart>(20, 20);
		try {
			collectParts(mail, parts, false);
			for (int m = 0; m < parts.size(); m++) {
				MimePart curPart = parts.elementAt(m);
				if (curPart.getFlags() == MimePart.STATE_READY
						&& curPart.getContentType().toLowerCase().indexOf("") >= 0) {
					content.setLength(0);
					content.append(curPart.getText());
					return false;
				}
				if (curPart.getContentType().toLowerCase().indexOf("") >= 0) {
					result = false;
				}
				content.append(curPart.getText());
				if (delimiter != null && delimiter.length() > 0) {
					content.append(delimiter);
				}
			}
		} catch (VelroniaException mex) {
			LoggingFW.logException(30000, "", mex.getMessage(), mex);
			content.append(mex.getMessage());
		}
		return result;
	}

	/**
	 * Writes changed, which configureProperties reads to pick protocol names; the session is not
	 * rebuilt here, so it matters only when configureProperties runs again.
	 */
	public void setVerbose2(boolean verbose) {
		changed = verbose;
	}

	public boolean appendMessage(String toAddress, String subject,
			String fromAddress, String strBody, String messageId)
			throws VelroniaException {
		// Despite the name, this sends. By position, toAddress becomes sendTo, subject the CC,
		// fromAddress the BCC, strBody the subject and messageId the body, with no attachments.
		return checkConnection(toAddress, subject, fromAddress, strBody,
				messageId, false);
	}

	public byte[] exportMessage(MessageInfo msgData)
			throws VelroniaException, MessagingException, IOException {
		// MessageInfo fields go to the six-argument createMessage by position: encoding as To,
		// recipient as CC, sender as BCC, content type as subject, message id as body and
		// isModified as html.
		MimeMessage msg = createMessage(msgData.getEncoding(),
				msgData.getRecipient(), msgData.getSender(), msgData.getContentType(), msgData.getMessageId(), msgData.isModified());
		if (msgData.getAttachments() != null
				&& msgData.getAttachments().size() > 0) {
			addAttachments(msg, msgData.getMessageId(), msgData
					.getAttachments(), msgData.isModified(), false);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The whole message is serialized into memory; attachments added above are part of it.
		msg.writeTo(bos);
		return bos.toByteArray();
	}

	/**
	 * Accepts a single number that is a multiple of CONFIGURED_VALUE, or two '.'-separated numbers
	 * where the first is such a multiple and integer-dividing it by the second gives
	 * CONFIGURED_VALUE. Example with C for CONFIGURED_VALUE: '3C' passes, and '6C.6' passes
	 * because 6C / 6 = C. Three or more tokens and non-numbers fail.
	 */
	public static boolean isValidId(String id) {
		if (id == null) {
			return false;
		}
		try {
			Tokenizer tk = new Tokenizer(id, '.', true);
			if (tk.countTokens() == 1) {
				int mid = Integer.parseInt(id);
				if (mid % CONFIGURED_VALUE == 0) {
					return true;
				}
			} else {
				if (tk.countTokens() == 2) {
					int mid = Integer.parseInt(tk.getToken(0));
					int gen = Integer.parseInt(tk.getToken(1));
					if (mid % CONFIGURED_VALUE == 0 && (mid / gen) == CONFIGURED_VALUE) {
						return true;
					}
				} else {
					return false;
				}
			}
		} catch (NumberFormatException nfe) {
			return false;
		}
		return false;
	}

	/**
	 * Joins the text of every collected part with no separator. On a read failure it returns a
	 * fixed prefix plus the error message instead of throwing.
	 */
	public String getMessageText(int msgNum) {
		StringBuffer messageText = new StringBuffer(1024);
		Vector<MimePart> parts = new Vector<MimePart>(20, 20);
		try {
			Message msg = fetchMessage(msgNum, true);
			collectParts(msg, parts, false);
			for (int m = 0; m < parts.size(); m++) {
				MimePart curPart = parts.elementAt(m);
				messageText.append(curPart.getText());
			}
		} catch (VelroniaException e) {
			LoggingFW.logException(30000, this, e.getMessage(), e);
			return StringDecoder.k("") + e.getMessage();
		}
		return messageText.toString();
	}

	/**
	 * Selects a folder and returns its message count. For POP3 (config protocol 'P') an already
	 * open folder is kept whatever its name, and a new one is always opened read-write, whatever
	 * readOnly says. Otherwise the open folder is closed without expunge, the name is resolved
	 * under the default folder, the cache is cleared, and a failed read-write open is retried
	 * read-only.
	 */
	public int openFolder(String simpleName, boolean readOnly)
			throws MessagingException {
		String name = simpleName;
		if (config != null && config.getProtocol() == 'P') {
			if (folder != null && folder.isOpen()) {
				// If the folder is currently open, do not close it.
				return folder.getMessageCount();
			}
			folder = store.getFolder(name);
			folder.open(Folder.READ_WRITE);
			return folder.getMessageCount();
		}

		if (folder != null && folder.isOpen()) {
			try {
				folder.close(false);
			} catch (Throwable e) {
				LoggingFW.log(10000, this, StringDecoder.k(""));
			}
		}
		folder = store.getDefaultFolder();
		if (folder == null) {
			folderName = "";
			return -1;
		}
		folder = folder.getFolder(name);
		// Folder.getFolder returns a handle even for a name that does not exist, so a missing
		// folder fails in open, first read-write and then in the read-only retry, which throws to
		// the caller.
		if (folder == null) {
			folderName = name + StringDecoder.k("");
			return -1;
		}
		try {
			// Cache keys are list indexes of the previous folder, so they are dropped before the
			// switch.
			if (messageCache != null) {
				messageCache.clear();
			}
			folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
		} catch (MessagingException mex) {
			LoggingFW.log(20000, this, StringDecoder.k("")
					+ mex.getMessage());
			folder.open(Folder.READ_ONLY);
		}
		return folder.getMessageCount();
	}

	/**
	 * Returns the To recipients of the given message.
	 */
	public String getRecipients4(int msgNum) {
		return getRecipients2(msgNum, Message.RecipientType.TO);
	}

	/**
	 * The method adds attachments to the given mimeMessage. Message data
	 * attachments and regular attachments are added separately.
	 * 
	 * @return Number of attachments added, 0 meaning none were added
	 */
	public int addAttachments(MimeMessage mimeMessage, String contentId,
			List<?> attachments, boolean appendMode, boolean recursionForAppend)
			throws MessagingException {
		// Splits attachments into MessageData entries and all others, then calls
		// setContentWithAttachments once per group that is present: the MessageData group first,
		// with the sub type flag, then the rest without it. contentId goes on as the body text and
		// appendMode as the html flag.
		if (attachments == null || mimeMessage == null
				|| attachments.size() == 0) {
			return 0;
		}
		List<Object> regulars = new ArrayList<Object>();
		List<Object> fives = new ArrayList<Object>();

		int options = 0;
		for (int j = 0; j < attachments.size(); j++) {
			if (attachments.get(j) instanceof MessageData) {
				// Bit 1 records MessageData and bit 2 anything else, so options 3 means both
				// groups are present.
				options |= 0x0001;
				fives.add(attachments.get(j));
			} else {
				options |= 0x0002;
				regulars.add(attachments.get(j));
			}
		}
		if (options == (0x0001 | 0x0002)) {
			setContentWithAttachments(mimeMessage, contentId, fives, appendMode,
					true);
			setContentWithAttachments(mimeMessage, contentId, regulars,
					appendMode, false);
		} else {
			if (options == 0x0001) {
				setContentWithAttachments(mimeMessage, contentId, fives,
						appendMode, true);
			} else {
				setContentWithAttachments(mimeMessage, contentId, regulars,
						appendMode, false);
			}
		}
		// Returns the number of entries given, not the number attached; missing files that
		// setContentWithAttachments skips are still counted.
		return attachments.size();
	}

	/**
	 * Gives 4 when the lower-cased disposition contains a fixed text, otherwise 0; a null
	 * disposition gives 0.
	 */
	protected int flagsFor(String dispo) {
		int flags = 0;
		String disposition = ((dispo != null) ? dispo.toLowerCase() : null);
		if (disposition != null) {
			if (disposition.indexOf(StringDecoder.k("")) >= 0) {
				flags |= 4;
			}
		}
		return flags;
	}

	/**
	 * Returns the charset parameter of a Content-Type value, or "" when it has none.
	 */
	public static String getCharset(String contentType) {
		// Example: 'text/plain; charset=utf-8' gives 'utf-8'. A type with no charset, or one
		// ContentType cannot parse, gives an empty string.
		try {
			String charset = new ContentType(contentType).getParameter("charset");
			return charset == null ? "" : charset;
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * Returns the address in angle brackets, as SMTP writes it.
	 */
	public static String formatAddress(String address) {
		// Example: ' a@b ' becomes '<a@b>', and null becomes '<>'.
		return "<" + (address == null ? "" : address.trim()) + ">";
	}

	/**
	 * Null or blank input gives an empty string, input without the delimiter comes back unchanged,
	 * and otherwise the text before the first delimiter is returned.
	 */
	public static String trimAfterDelimiter(String q) {
		if (q == null || q.trim().length() == 0) {
			return "";
		}
		int l = -1;
		if ((l = q.indexOf(StringDecoder.k(""))) < 0) {
			return q;
		}
		return q.substring(0, l);
	}

	/**
	 * Strips HTML with FileUtil2.stripHtml. For HTML input it then cuts at a marker found after
	 * position 0 and drops everything up to the furthest end among the HeaderTokenizer matches.
	 * The seven replaceAll calls rewrite the result with fixed regular-expression pairs in order,
	 * each working on the output of the one before.
	 */
	private static String cleanText(StringBuffer output, boolean hasHTML) {
		String stripped = FileUtil2.stripHtml(output.toString(), true, true);
		int index = -1;
		if (hasHTML) {
			// The test is > 0, so a marker at the very start is not cut.
			if ((index = stripped.toLowerCase().indexOf(
					StringDecoder.k(""))) > 0) {
				stripped = stripped.substring(0, index);
			}
			List<TextToken> matches = new ArrayList<TextToken>();
			if (HeaderTokenizer.collectMatches(stripped, StringDecoder
					.k(""), matches) > 0) {
				index = 0;
				for (int k = 0; k < matches.size(); k++) {
					// The largest end decides the cut, not the end of the last match.
					if (matches.get(k).getEnd() > index) {
						index = matches.get(k).getEnd();
					}
				}
				if (index > 0) {
					stripped = stripped.substring(index);
				}
			}
		}
		String text = stripped.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		text = text.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		text = text.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		text = text.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		text = text.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		text = text.replaceAll(StringDecoder
				.k(""), StringDecoder.k(""));
		text = text.replaceAll(StringDecoder.k(""), StringDecoder
				.k(""));
		return text;
	}

	/**
	 * Opens a fixed folder read-only through openFolder(String); true means a count of 0 or more.
	 */
	public boolean verifyConnection() throws VelroniaException {
		return openFolder(StringDecoder.k(""));
	}

	/**
	 * Returns the bitwise or of 1 if the sync succeeded and 2 if the export
	 * succeeded, each only when requested in modeFlags.
	 */
	public byte verifyAccount(byte modeFlags, List<String> lineData) throws InvalidInputException {
		// Example: modeFlags 3 with a working sync and a failed send gives 1. The send is tried
		// even when the sync fails, and an invalid config throws InvalidInputException from either
		// step.
		byte result = 0;
		if ((modeFlags & 1) == 1 && openDefaultFolder(lineData)) {
			result |= 1;
		}
		if ((modeFlags & 2) == 2 && sendMessage(lineData)) {
			result |= 2;
		}
		return result;
	}

    // ===================  Session Variables ========================
    protected int port = 25;
    /**
     * Also filled by send with the full message text when authenticated is true, so it can be
     * large.
     */
    protected String errorMessage = null;
    /**
     * Despite its name, loadFolders reads it to decide whether folder names are rewritten, and
     * isOpened returns it; setOpened writes it.
     */
    protected boolean autoReconnect = true;
    protected String host = null;
    protected String contentSubtype = null;
    /**
     * Set only by the seven-argument constructor; copyMessages reads it to allow copies only over
     * IMAP.
     */
    protected String protocol = null;
    /**
     * configureProperties writes this into the store and retrieval port entries. The ten-argument
     * constructor sets it from the protocol default or from a ':port' in the host string.
     */
    protected int pop3Port = 110;
    /**
     * Maps full folder name to Folder; filled by loadFolders and read by getFolder,
     * countMessages2, getUnreadCount and listFolderNames.
     */
    protected Hashtable<String, Folder> folders = new Hashtable<>();
    protected boolean enabled = true;
    /**
     * The last message handed to send, set after saveChanges and before the actual transfer.
     */
    protected MimeMessage currentMessage = null;
    protected boolean hasBody;
    protected String encoding = null;
    /**
     * The default MailAccount is replaced by the config and ten-argument constructors; isPop3,
     * openFolder and fetchEnvelopes test its protocol for 'P'.
     */
    protected MailAccount config = new MailAccount();
    protected String initFolderName;
    protected boolean connected = false;
    protected String label = null;
    /** string to hold a status message */
    protected String statusMessage;
    // ===================  Session Variables ========================



    /**
     *  @param protocol pop3 or imap
     *  @param host the host to connect to
     *  @param initFolderName initial folder name
     */
    public MailUtil(String protocol, String host, String initFolderName, boolean hasBody) {
        // Delegates to the six-argument constructor, whose parameters are host, user, pswd, auth,
        // closed and debug. So protocol becomes the host, host the user name and initFolderName
        // the password, while hasBody is passed as auth.
        this(protocol, host, initFolderName, hasBody, false, false);
    }

    /**
     * Stores the values as given and sets protocol, which only this constructor does. bypassHeader
     * keeps its default false and charset stays null, so initSession creates no Store.
     */
    public MailUtil(String prot, String h, String iFolderName, String user, String pass, String fromAddr, boolean h2) {
        protocol = prot;
        password = pass;
        host = h;
        initFolderName = iFolderName;
        username = user;
        fromAddress = fromAddr;
        hasBody = h2;
        configureProperties();
    }
    
	/**
	 * A name missing from the folders map gives 0, because isSelectable lets null through. A
	 * folder isSelectable rejects gives -1, and a read failure is logged and gives 0.
	 */
	public int getUnreadCount(String folderName2) {
    	Folder fldr = folders.get(folderName2);
    	// folders that cannot be selected report -1
		if (! isSelectable(fldr) ) return -1; 
		if ( fldr == null) return 0;
		try {
			return fldr.getUnreadMessageCount();
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, unnamed.D.k("") + ex.getMessage(), ex);
			return 0;
		}
	}


	/**
	 * Sends to every To, CC and BCC address through send. A message with no recipients reaches
	 * send with null, which only logs it.
	 */
	public boolean sendToRecipients(Message message) throws VelroniaException {
		try {
			return send(message, message.getAllRecipients());
		} catch (MessagingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}		
	}

	
	/**
	 * Never returns null, so callers can test the length.
	 */
	public String getErrorMessage() {
  		return (errorMessage == null) ? "" : errorMessage;
	}
    /**
     *  Returns the received date of a message, or a fixed old date when
     *  the message has none.
     */
    public Date getReceivedDate2 (int i) throws VelroniaException {
        // An index past the end gives null. A message without a received date, or one that cannot
        // be read, gives the GregorianCalendar date, where month argument 1 means February because
        // Calendar months count from 0.
        if (i >= messages.size()) {
            LoggingFW.log(30000, this, unnamed.D.k(""));
            return null;
        }
    	try {
	        Message m = fetchMessage(i, false);
	        Date d = m.getReceivedDate();
	        if (d != null) return d;
	        return (new GregorianCalendar(1970, 1, 1)).getTime();
    	} catch(MessagingException ex) {
    		return (new GregorianCalendar(1970, 1, 1)).getTime();
    	} catch(Exception ex) {
    		throw new VelroniaException(ex.getMessage());
    	} 
    }



	/**
	 * Prefetches for all loaded messages in one folder call: only UIDs for POP3, envelope and
	 * flags for other stores. Failures are logged, and both messages and folder must be set.
	 */
	public void fetchEnvelopes() {
		FetchProfile fp = new FetchProfile();
		if ( (config != null && config.getProtocol() == 'P') ) {
				fp.add(UIDFolder.FetchProfileItem.UID);
		} else {
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
		}

		try {
			folder.fetch(getMessages(), fp);
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage(), me);
		}


	}

	/*
	 * The range specified will go from start to (end-1)
	 *  
	 * @param start
	 * @param end
	 */
	public void fetchRange(int start, int end) {
		// Copy the messages to a new array		
		Message [] m2 = new Message[end-start];
		// Example: start 5 and end 8 copy list positions 5, 6 and 7 and fetch envelope and flags
		// for those three. An end beyond the loaded count throws ArrayIndexOutOfBoundsException.
		Message [] allMessages = getMessages();
		for (int i = 0; i < end-start; i++) {
			m2[i] = allMessages[start + i];
		}

		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);

		try {
			folder.fetch(m2, fp);
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage(), me);
		}

		// Clearing m2 drops only this local array's references; the messages stay in the loaded
		// list.
		for (int i = 0; i < end-start; i++)  m2[i] = null;
	}


    /**
     * Opens the folder and, when that succeeds, reloads the kept messages.
     * Returns the value returned by opening the folder.
     */
    public int refreshMessages(String folderName2, boolean readOnly) throws MessagingException {
		// Unlike loadMessages(int, int), this does not clear the cache itself; openFolder has
		// already cleared it for stores other than POP3.
		int x = openFolder(folderName2, readOnly);
		if (x >= 0) {
		    loadMessages(folder.getMessages());
		}
		return x;
    }

    /**
     * Extracts the text of a message into dest.
     */
    public static boolean extractTextPlain(Message message, StringBuffer dest) {
    	// Passes an empty delimiter; the result is true when HTML text was appended.
    	return extractText(message,dest,"");
	}

    /**
     * Splits the text parts of a message into plain and html text. Returns
     * true when the last body part found was plain text.
     */
    public static boolean extractPlainAndHtml(Message message, StringBuffer plain, StringBuffer html) {
        // Sorts the collected parts: a part whose getType() is 0 goes to html when its type
        // contains text/html and to plain when it contains text/plain. The result follows the last
        // such part. Example: a multipart/alternative with text/plain, then text/html fills both
        // buffers and returns false.
        if (message == null) {
            return false;
        }
        String htmlFallback = null;
        boolean isPlain = true;
        Vector parts = new Vector(20, 20);
        try {
            collectParts(message, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MimePart part = (MimePart) parts.elementAt(i);
                String content = part.getText();
                int type = part.getType();
                String contentType = part.getContentType();
                if (type == 0 && contentType.toLowerCase().indexOf("text/html") >= 0) {
                    isPlain = false;
                    html.append(content);
                } else if (part.getType() == 0 && part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
                    isPlain = true;
                    plain.append(content);
                } else {
                    // An HTML part of another type is remembered, the last one winning, and used
                    // only when both buffers stay empty.
                    if (contentType.toLowerCase().indexOf("text/html") >= 0) {
                        htmlFallback = content;
                    }
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.D.k("") + contentType);
                }
            }
        } catch (VelroniaException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage(), ex);
            // On a read failure the error text goes into plain, and the result keeps its last
            // value.
            plain.append(ex.getMessage());
        }
        // fall back to an html part that is not a body part
        if (htmlFallback != null && plain.length() == 0 && html.length() == 0) {
            isPlain = false;
            html.append(htmlFallback);
        }
        return isPlain;
    }

    /**
     * Returns the content of all parts of a message joined together.
     */
    public static String getBodyText(MimeMessage message) {
        // Joins the text of all parts, HTML included, in collection order. A failure returns a
        // fixed prefix plus the error message instead of throwing.
        if (message == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(16384);
        Vector parts = new Vector(20, 20);
        try {
            collectParts(message, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MimePart part = (MimePart) parts.elementAt(i);
                buffer.append(part.getText());
            }
        } catch (VelroniaException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage(), ex);
            return unnamed.D.k("") + ex.getMessage();
        }
        return buffer.toString();
    }

    /**
     * Decodes the given text. When doLookup is set, the decoded value is
     * looked up and the result of the lookup is returned.
     */
    public static String decodeText(String text, boolean doLookup) {
    	// Runs Utils.decodeAndExtractName on the text; a null or empty result, or any exception,
    	// gives an empty string. With doLookup the value is passed through
    	// LookupTable.lookupPrimary and that result is returned.
    	if (text == null) {
    		return "";
    	}
    	String a = "";
    	try {
    		 a = Utils.decodeAndExtractName(text, unnamed.D.k(""), 1, 2);
		      if (a != null && a.length() > 0) {
		        if (doLookup) return a = LookupTable.lookupPrimary(a);
		        else return a;
		      } 
    	} catch (Exception ex) {
    		return "";
    	}
  		return "";
    }

    /**
     * Works only for protocols starting with imap, ignoring case; otherwise it sets statusMessage
     * and returns false. force creates a missing target that holds messages, and without it a
     * missing target is logged and gives false. The messages are copied from the current folder,
     * so they must belong to it.
     */
    public boolean copyMessages(Message [] m, String targetFolder, boolean force) throws VelroniaException {
    	if (protocol != null && protocol.toLowerCase().startsWith("imap")) {
    		try {
    			Folder f = store.getFolder(targetFolder);
    			if ( ! f.exists() ) {
    				if (force) f.create(Folder.HOLDS_MESSAGES);
    				else {
    					LoggingFW.log(30000, this, unnamed.D.k("") + targetFolder + unnamed.D.k(""));
    					return false;
    				}
    			}
    			folder.copyMessages(m,f);
	    		return true;
    		} catch (MessagingException ex) {
    			throw new VelroniaException(ex.getMessage(), ex);
    		}
    	}
    	statusMessage = "Cannot copy messages unless the protocol used is IMAP.";
    	return false;
    }

    /**
     * Example: an error with no next exception gives its message, CRLF, then the text 'null',
     * which is what StringBuffer appends for a null object.
     */
    public static String formatException(MessagingException ex) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ex.getMessage());
        buffer.append("\r\n").append(ex.getNextException());
        return buffer.toString();
    }

    /**
     * Adds the given attachments (Attachment objects or files) to a raw
     * message. Returns the original bytes when that fails.
     */
    public byte[] addAttachments(byte[] rawMessage, List<?> attachments) {
        // Writes each MailAttachment into a new temp directory under its own file name, takes File
        // items as they are and skips anything else. It then attaches them all to the parsed raw
        // message through attachFiles. Any failure returns the original bytes.
        try {
            List tempFiles = new ArrayList<>();
            List files = new ArrayList<>();
            File tempDir = TempFileManager.getInstance().createTempDir();
            for (int i = 0; i < attachments.size(); i++) {
                Object item = attachments.get(i);
                if (item instanceof MailAttachment) {
                    MailAttachment attachment = (MailAttachment) item;
                    // resolveInDirectory throws IOException for a name whose canonical path leaves
                    // the temp directory, such as '../x', which makes the whole call return
                    // rawMessage.
                    File file = resolveInDirectory(tempDir, attachment.getFileName());
                    FileUtil2.writeBytes(file, attachment.getContent());
                    tempFiles.add(file);
                    files.add(file);
                } else if (item instanceof File) {
                    files.add((File) item);
                }
            }
            MimeMessage message = attachFiles(new ByteArrayInputStream(rawMessage), files);
            byte[] bytes = toBytes(message);
            // The temp files are removed only after toBytes, because file parts are read when the
            // message is written.
            FileUtil2.deleteRecursively(tempDir);
            if (bytes == null) {
                LoggingFW.log(30000, this, unnamed.D.k(""));
                return rawMessage;
            }
            return bytes;
        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, unnamed.D.k("") + ex.getMessage());
            return rawMessage;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, unnamed.D.k("") + ex.getMessage());
            return rawMessage;
        }
    }

    /**
     * Returns how many messages expunge removed; a failure is logged and counted as 0.
     */
    public int expunge() {
        try {
            return folder.expunge().length;
        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, unnamed.D.k("") + formatException(ex));
            return 0;
        }
    }

    /**
     * Returns the part of an address that follows the separator, or ""
     * when there is none.
     */
    public static String getDomain(String address) {
        // Parses with InternetAddress to drop a display name, keeping the text as given if parsing
        // fails. The result is the text after the first separator, or an empty string when there
        // is none.
        if (address != null && address.trim().length() != 0) {
            String parsed;
            try {
                address = new InternetAddress(address).getAddress();
                parsed = address;
            } catch (AddressException ex) {
                parsed = address;
            }
            int index = parsed.indexOf(unnamed.D.k(""));
            if (index < 0) {
                return "";
            }
            return address.substring(index + 1, address.length());
        }
        return "";
    }

    /**
     * Builds a new array on each call from the holders in messages, in list order.
     */
    public Message[] getMessages() {
        Message[] result = new Message[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            result[i] = messages.get(i).getMessage();
        }
        return result;
    }


    // ================== Private Methods =======================



    private void loadRootFolder() throws MessagingException {
    	// Rebuilds the folder map from the store's default folder; connect calls this right after
    	// store.connect.
    	loadFolders(store.getDefaultFolder());
    }

    /**
     * Resolves name inside dir and refuses any canonical path that does not start with dir's
     * canonical path plus a separator. Example: dir /tmp/x with '../y' resolves to /tmp/y and
     * fails, while 'a.txt' gives /tmp/x/a.txt. The separator is added so a sibling such as /tmp/xy
     * cannot pass the prefix test; a null dir means the current directory.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid attachment file name: " + name);
        }
        return file;
    }

    /**
     * POP3 is recognized only by config protocol 'P', which the ten-argument constructor sets for
     * anything other than imap and imaps.
     */
    private boolean isPop3() {
        if (config != null && config.getProtocol() == 'P') {
            return true;
        }
        return false;
    }

    /**
     * Builds part numbers: a blank prefix gives just the number, so '' and 2 give '2'; otherwise
     * the result is the prefix, a fixed separator and the number.
     */
    private static String appendNumber(String text, int number) {
        if (text.trim().length() == 0) {
            return new StringBuilder().append(number).toString();
        }
        return text + unnamed.D.k("") + number;
    }



	/**
	 * The following method will access an already loaded object and return the 
	 * value
	 */
	public String getHeader3(int index, String headerName) {
        // Returns only the first value of a repeated header; a missing header, an index past the
        // end or a read failure give an empty string.
        Message msg = null;
        if (index >= messages.size()) {
            LoggingFW.log(30000, this, unnamed.D.k(""));
            return "";
        }
        try {
            String[] header = null;
            
            msg = fetchMessage(index, false);
            header = msg.getHeader(headerName);
            if (header != null && header.length != 0) {
            	return header[0];
            }  
        } catch (MessagingException e) {
     	   return "";
        }
        return "";
	}



	/**
	 * Delivers a message to each of its recipients. Returns true once all
	 * recipients have been handled.
	 */
    public static boolean deliverMessage(String fromAddress, MailMessage mm, boolean appendSmTag) throws VelroniaException {
        // Routes a raw MailMessage. Messages with X-SMCustomAuth go to importMessage; others are
        // parsed, their recipients taken from X-SMRecipient or To, an envelope sender chosen, and
        // each recipient handed to saveRawMessage. The destination server comes from
        // X-SMDestinationServer or a lookup for the first recipient's domain, and is then reused
        // for all later recipients.
        int wasLookedUp = 0;

        // Messages flagged with this header are imported instead of sent
        String text = mm.getHeaderText();
        // The markers are found anywhere in the header text, including inside the value of another
        // header.
        if (text.indexOf ("X-SMCustomAuth") > -1) {
            importMessage(mm);
            return true;
        }
        
        String destServer = null;
        
        if (text.indexOf ("X-SMDestinationServer") > -1) {
            // The header names the server to deliver to, so no lookup is needed
            destServer = MailMessage.getHeaderValue (text, "X-SMDestinationServer");
        }

        MimeMessage msg = new MailUtil("", "", "", false).parseRawMessage(mm.getData());

        MimeMessage one;
        try {
            one = msg;

            // Recipients come from X-SMRecipient when present, else from To:
            Address[] to = null;
            String[] disp = one.getHeader("X-SMRecipient");
            to = toAddresses(disp);
            if (to == null) {
                to = one.getRecipients(Message.RecipientType.TO);
            } else {
                // wasLookedUp 1 records that recipients came from X-SMRecipient; further down it
                // triggers re-encoding of the header text.
                wasLookedUp = 1;
            }

            if (to == null) {
                throw new MailProcessingException(1, 1002, unnamed.D.k(""));
            }           

            // ................ Determine the MAIL FROM: ................... >>
            Address[] from = null;
            Address senderAddress = null;
            String mailFrom = "";

            try {
                from = one.getFrom();
                senderAddress = one.getSender();
            } catch (MessagingException me) {
                // keep whatever was read before the failure
            }


            // The envelope sender is chosen by later steps overriding earlier ones: the From
            // address, X-SM_EnvelopeFrom, a valid Sender, X-SMDesiredEnvSender, the first
            // X-SM_MAILING_LIST entry, and finally a valid tracking address for each recipient.
            if (from != null && from.length > 0) {
                String gotoText = from[0].toString();
                try {
                    InternetAddress address = new InternetAddress(gotoText);
                    mailFrom = address.getAddress();
                } catch (javax.mail.internet.AddressException aex) {
                    mailFrom = "";
                    LoggingFW.log(10000, "JavaMailWrapper", aex.getMessage());
                } catch (Exception epx) {
                    mailFrom = "";
                    LoggingFW.log(10000, "JavaMailWrapper", epx.getMessage());
                }
            }


            String[] envFrom = one.getHeader("X-SM_EnvelopeFrom");
            if (envFrom != null && envFrom.length > 0) {
                mailFrom = envFrom[0];
            }

            // A valid Sender: address overrides the envelope sender
            if (senderAddress != null) {
                if (senderAddress != null && isValidEmail(senderAddress.toString())) {
                    String gotoText = senderAddress.toString();
                    try {
                        InternetAddress address = new InternetAddress(gotoText);
                        mailFrom = address.getAddress();
                    } catch (Exception epx) {
                    }
                }
            }

            // Desired envelope sender
            String desiredEnvSender = one.getHeader("X-SMDesiredEnvSender", unnamed.D.k(""));
            if (desiredEnvSender != null && desiredEnvSender.length() > 0) {
                mailFrom = desiredEnvSender;
                // The desired-sender header is taken out of the stored header text, so it is not
                // passed on.
                text = removeHeader("X-SMDesiredEnvSender", mm.getHeaderText());
                mm.setHeaders(text);
            }

            // A mailing list header sets the envelope sender to its first entry
            String oldHeaderValue = one.getHeader("X-SM_MAILING_LIST", unnamed.D.k(""));
            if (oldHeaderValue != null && oldHeaderValue.length() > 0) {
                // The test is > 0, so a comma at position 0 does not make the value a list.
                if (oldHeaderValue.indexOf(',') > 0) {
                    String[] ar = oldHeaderValue.split(unnamed.D.k(""));
                    mailFrom = ar[0]; 
                } else mailFrom = oldHeaderValue;
            }
            
            String recordToPastSender2 = one.getHeader("X-SM_TRACK_RETURN", "");


            // ................   Send the message  .................... >>
            InternetAddress gotoAddress = null;
            for (int ii = 0; ii < to.length; ii++) {
                gotoAddress = (InternetAddress) to[ii];
                
                if (System.currentTimeMillis() == 1234) {
                    LocalDnsResolver.getInstance().loadHostsFile();
                }
                
                if (destServer == null) {
                    // Looked up only while destServer is still null, so after the first success
                    // the same server is used for every remaining recipient.
                    destServer = DnsResolver.resolveHostAddress(fromAddress, getDomain(gotoAddress.getAddress()));
                }

                if (destServer != null && destServer.trim().length() != 0) {

                    // Headers are re-encoded only for X-SMRecipient messages, and only while a
                    // given system property is unset or 'false'.
                    if (wasLookedUp == 1 && System.getProperty(unnamed.D.k(""), "false").equals("false")) {
                        String txt = mm.getHeaderText();
                        txt = encodeText(txt);
                        mm.setHeaders(txt);
                    }

                    if (appendSmTag) {
                        String currentMessage = mm.getHeaderText();
                        if (currentMessage != null && currentMessage.length() > 0) {
                            currentMessage = removeHeader("X-BYPSHEADER", currentMessage);
                        }
                        // Runs once per recipient: each pass takes the current header text,
                        // removes X-BYPSHEADER, trims it and prefixes a fresh line built around
                        // generateId.
                        mm.setHeaders(unnamed.D.k("") + generateId() + "\r\n" + currentMessage.trim());
                    }

                    // Use the tracking address as envelope sender when it is valid
                    if (null != recordToPastSender2 && recordToPastSender2.trim().length() != 0) {
                    	String trackingId = MailTracker.getInstance().buildTrackingId(
                    				recordToPastSender2, 
                    				mailFrom, 
                    				gotoAddress.getAddress());
                    	// The tracking id replaces the sender only when it passes isValidEmail; it
                    	// is rebuilt on each pass from the sender chosen so far, which may be the
                    	// previous recipient's tracking id.
                    	if ( isValidEmail(trackingId) ) mailFrom = trackingId;
                    }
                    // saveRawMessage passes the recipient as saveMessage's from and mailFrom as
                    // its to, by position. destServer is not passed on, so saveMessage routes from
                    // the headers or MailRouter.
                    saveRawMessage(mm, gotoAddress.getAddress(), mailFrom);
                    
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.D.k("") + gotoAddress.getAddress() + unnamed.D.k("") + destServer + unnamed.D.k(""));
                } else { // no destination server was found
                    // With no server, the attempt is logged through SmtpTransport.logMessage and a
                    // MailProcessingException is thrown, first code 1 or 2 depending on a system
                    // property; later recipients are not tried.
                    SmtpTransport smtp = new SmtpTransport();
                    String emailAddr = getDomain(gotoAddress.getAddress());
                    
                    smtp.logMessage (
                    		emailAddr, 
                    		mm, 
                    		gotoAddress.getAddress(), 
                    		mailFrom, 
                			unnamed.D.k("") + emailAddr);
                    
                    if (System.getProperty(unnamed.D.k(""), "false").equals(unnamed.D.k(""))) {
                        throw new MailProcessingException(1, 1003, unnamed.D.k("") + emailAddr); 
                    } else {
                        throw new MailProcessingException(2, 1003, unnamed.D.k("") + emailAddr);
                    }
                }
            }
        } catch (MessagingException me1) {
            // Any JavaMail failure becomes MailProcessingException with codes 2 and 1001, keeping
            // the cause.
            throw new MailProcessingException(2, 1001, me1.getMessage(), me1);
        }
        return true;
    }
    
    /**
     * Creates a message, trying each server entry for the recipient's domain
     * in turn until one succeeds.
     */
    public static MimeMessage buildMimeMessage (
    		String charset,
    		String from,
    		String msgId,
    		String to,
    		String cc,
			String bcc,
			String subject,
			String contentType,
			boolean attachSmTag,
			boolean allowRolling,
			boolean entireTextIsEmail,
			Handler myHandler
		) throws VelroniaException {

        
        if (System.currentTimeMillis() == 1234) {
            LocalDnsResolver.getInstance().loadHostsFile();
        }                      
        
        // The first non-blank of to, cc and bcc picks the domain used for the server lookup.
        String recipient = to;
        if (to == null || recipient.trim().length() == 0) {
            recipient = cc;
        }
        if (recipient == null || recipient.trim().length() == 0) {
            recipient = bcc;
        }
        
        // =========> Get the list of SMTP servers
        List list = null;
        // With allowRolling the records come from DnsResolver, with charset as the first argument.
        // Without it a single localhost record with priority 0 is used, so that path never has an
        // empty list.
        if (allowRolling) {
	       	 list = DnsResolver.resolveRecords(charset, getDomain(recipient) );
        } else {
       		DnsRecord e = new DnsRecord();
       		list = new ArrayList();
       		e.setDomain(getDomain(recipient));
       		e.setHost("localhost");
       		e.setAddress("");
       		e.setPriority(0);
            list.add(e);        	
        }
        // <==============

        if (list.size() == 0) {
        	throw new VelroniaException(unnamed.D.k("") + getDomain(recipient)); 
        }
        // Sorted with Collections.sort, so DnsRecord's natural order decides which record is tried
        // first.
        Collections.sort(list);

        int counter = 0;
        MimeMessage one = null;
        for (int ii = 0; ii < list.size(); ii++) {
        	counter++;
        	DnsRecord entry = (DnsRecord) list.get(ii);
	        try {
	        	// Through createMessage and prepareMessage the arguments match by position, so
	        	// allowRolling becomes prepareMessage's send flag and the record's address its
	        	// fromAddress; with allowRolling each try also sends. A failure moves on to the
	        	// next record, and only the last record's failure is thrown.
	        	one = createMessage(
	        			from,
	        			msgId,
	        			to,
	        			cc,
	        			bcc,
	        			subject,
	        			contentType,
	        			attachSmTag,
	        			allowRolling,
	        			entireTextIsEmail, 
	        			entry.getAddress());
	        	if (myHandler != null) {
	        		myHandler.onText(entry.getAddress());
	        		// The handler learns the record that worked, and onCode below gets how many
	        		// records were tried, the successful one included.
	        		myHandler.onIndex(entry.getPriority());
	        	}
	        	break;
	
	        } catch (VelroniaException e) {
	        	if (ii == list.size() -1) throw e;
	        	LoggingFW.log(20000, "JavaMailWrapper", unnamed.D.k("") + recipient 
	        			+ unnamed.D.k("") + entry.getAddress() + unnamed.D.k("") + entry.getPriority()  
	        			+ unnamed.D.k("") + e.getMessage()
	        			);
	        }
        }
        if (myHandler != null) {
        	myHandler.onCode(counter);
        }
		return one;

    }

	protected String lastError;


	
	/**
	 * Reads flags from the live message; an index past the end gives null, and a read failure is
	 * thrown.
	 */
	public Flags getFlags2(int i) throws VelroniaException {
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {
			Message m = fetchMessage(i, false);
			return m.getFlags();
		}catch(MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}
	
	/**
	 * Puts nl between recipients; no recipients, or a read failure, give an empty string.
	 */
	public String joinRecipients(MimeMessage m, String nl) {
		Address a = null;
		StringBuffer sb = new StringBuffer(512);
		try {
			Address addresses[] = m.getAllRecipients();
			for (int i=0; addresses != null && i<addresses.length; i++) {
				if (i == 0) {
					sb.append(addresses[i].toString());
				}else {
					sb.append(nl).append(addresses[i].toString());
				}
			}
			return sb.toString();
		} catch (MessagingException e) {
			return "";
		}
	}
	
	/**
	 * Despite the name, sets bypassHeader, which adds the generateId header to composed and
	 * forwarded messages.
	 */
	public void setLogging(boolean value) {
		this.bypassHeader = value;
	}

	/**
	 * Sets closed, which configureProperties reads, so it matters only when the properties are
	 * built again.
	 */
	public void setVerbose(boolean value) {
		this.closed = value;
	}

	/**
	 * Sets authenticated, which makes send copy the message text into errorMessage.
	 */
	public void setAutoDelete(boolean value) {
		this.authenticated = value;
	}
	
	/**
	 * Sets debug, which send uses to choose the transport name and configureProperties reads.
	 */
	public void setReadOnly(boolean b) {
		this.debug = b;
	}
	
	/**
	 * Searches a part tree depth-first for attachment bytes. Content that is an InputStream is
	 * returned at once, a multipart of one given type returns its first child hit, and a part of
	 * another given type recurses into its content. Otherwise a part counts only if it has a file
	 * name, matches fileName ignoring case when one is given, sits below the top level and has an
	 * accepted or missing disposition.
	 */
	protected static byte[] extractAttachment(Part part, String fileName, int nestedLevel) throws Exception {
		String tmpFileName = part.getFileName();

		if (part.getContent() instanceof InputStream) {

			int sizeExpected = part.getSize();
			if (sizeExpected == -1) { // when size is not known, estimate at 5MB
				sizeExpected = 5242880;
			}

			InputStream is = (InputStream)part.getContent();
			// the buffer grows with the data actually read, up to the expected size
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int bytesRead = 0;
			int n;
			// Example: getSize 20000 reads at most 20000 bytes in chunks of 8192, 8192 and 3616.
			// An unknown size caps the read at 5242880 bytes, so a longer stream is cut there.
			while (bytesRead < sizeExpected
					&& (n = is.read(chunk, 0, Math.min(chunk.length, sizeExpected - bytesRead))) != -1) {
				out.write(chunk, 0, n);
				bytesRead += n;
			}
			return out.toByteArray();

		} else if (part.isMimeType(StringDecoder.decode(""))) {
			nestedLevel++;
			Multipart mp = (Multipart)part.getContent();
			int count = mp.getCount();
			for (int i=0; i<count; i++) {
				byte[] bytes = extractAttachment(mp.getBodyPart(i), fileName, nestedLevel);
				if (bytes != null) {
					return bytes;
				}
			}
			nestedLevel--;
		} else if (part.isMimeType("")) {
			byte[] bytes = extractAttachment((Part)part.getContent(), fileName, ++nestedLevel);
			if (bytes != null) {
				return bytes;
			}
		}

		if (tmpFileName == null)
			return null;

		if (fileName != null) {
			if (!tmpFileName.equalsIgnoreCase(fileName)) {
				return null;
			}
		}

		/* The top level mime message does not have an attachment. All its parts
		 * do. So the program only executes for parts other than the top level mime
		 * message. */
		if (nestedLevel != 0 && !part.isMimeType(StringDecoder.decode(""))) {
			String disposition = part.getDisposition();
			if (disposition == null || disposition.equalsIgnoreCase("") || disposition.equalsIgnoreCase("")) {
				// This may cause out of memory problem if we process large attachments
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStream os = new BufferedOutputStream(baos);
				InputStream is = part.getInputStream();
				int c;
				while ( (c = is.read()) != -1) {
					os.write(c);
				}
				os.close();
				return baos.toByteArray();
			}
		}

		return null;

	}

	/**
	 * Method returns a List of strings. Each String in the List represents the name
	 * of the folder found in the current message store. Names starting with a
	 * certain prefix come first; both groups are sorted.
	 */
	public List<String> listFolderNames() {
		// Names whose lower-cased form starts with a fixed prefix come first; each group is sorted
		// in String's case-sensitive natural order. The list is empty until loadFolders has filled
		// the map.
		List<String> inbox = new ArrayList<String>(10);
		List<String> other = new ArrayList<String>(10);
		Enumeration keys = folders.keys();
		while(keys.hasMoreElements()) {
			String s = (String) keys.nextElement();
			if (s.toLowerCase().startsWith(StringDecoder.decode(""))) {
				inbox.add(s);
			}else {
				other.add(s);
			}
		}
		Collections.sort(other);
		Collections.sort(inbox);
		inbox.addAll(other);
		return inbox;
	}

	/**
	 * A target folder that does not exist is skipped without a log entry; append failures are
	 * logged, not thrown.
	 */
	public void appendMessages(Message appendMessages[], String folderName) {
		try {
			Folder newFolder = store.getFolder(folderName);
			if (newFolder != null && newFolder.exists()) {
				newFolder.appendMessages(appendMessages);
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+folderName+StringDecoder.decode("")+formatException(e));
		}
	}

	/**
	 * Opens read-only, unlike countMessages, which opens read-write.
	 */
	public boolean openFolder(String name) throws VelroniaException {
		try {
			return openFolder(name, true) >= 0;
		} catch (MessagingException e) {
			throw new VelroniaException(formatException(e));
		}
	}

	public MailUtil() {
		// Through the four-argument constructor the host ends up empty, the user and password
		// empty, and authentication off.
		this("", null, null, false);
	}
	
	
	public MimeMessage createMessage(String text) {
		
    	// getBytes uses the platform default charset; a parse failure is logged and null is
    	// returned.
    	InputStream targetStream = new ByteArrayInputStream(text.getBytes());
    	MimeMessage message = null;
		try {
			message = new MimeMessage(session, targetStream);
		} catch (MessagingException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
    	return message;
		
		
	}

	public MimeMessage parseRawMessage(byte[] data) {
		// Parses with this instance's session; a parse failure is logged and gives null, which
		// callers must check.
		InputStream targetStream = new ByteArrayInputStream(data);
		MimeMessage message = null;
		try {
			message = new MimeMessage(session, targetStream);
		} catch (MessagingException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
		return message;
	}

	public static List<MimePart> getAttachments(MimeMessage message, boolean skipByDisposition, boolean computeSizes)
			throws VelroniaException {
		// Keeps only parts whose filename is set, which collectParts sets only from the Content-ID
		// header.
		List<MimePart> attachments = new ArrayList<MimePart>(5);
		if (message != null) {
			Vector<MimePart> parts = new Vector<MimePart>(20, 20);
			// computeSizes is collectParts' third argument, which there decides whether attachment
			// bytes are read into memory.
			int count = collectParts(message, parts, computeSizes);
			LoggingFW.log(10000, "", StringDecoder.decode("")+count);
			for (int i=0; i<parts.size(); i++) {
				MimePart part = parts.elementAt(i);
				LoggingFW.log(10000, "", StringDecoder.decode("")+part.getName());
				if (part.getFilename() == null || part.getFilename().length() == 0) {
					continue;
				}
				// With skipByDisposition, a part is dropped when its disposition header has one
				// given value or, lacking that header, when another given header is present; parts
				// whose headers cannot be read are kept.
				if (skipByDisposition) {
					try {
						InternetHeaders headers = new InternetHeaders(FileUtil2.toInputStream(part.getHeaders()));
						String header = headers.getHeader("", StringDecoder.decode(""));
						boolean skip = header != null
								? new ContentDisposition(header).getDisposition().equalsIgnoreCase("")
								: headers.getHeader("", "") != null;
						if (skip) {
							continue;
						}
						if (computeSizes) {
							// Size is set to -1 first, so a part whose bytes cannot be read is
							// left marked as unknown.
							part.setSize(-1);
							byte[] data = part.getBytes();
							if (data != null) {
								part.setSize(data.length);
							}
						}
					} catch (Throwable e) {
						// parts whose headers cannot be read are still returned
					}
				}
				attachments.add(part);
				LoggingFW.log(10000, "", StringDecoder.decode("")+part.getFilename());
			}
		}
		return attachments;
	}

	public boolean extractMessageText(int index, StringBuffer buffer) {
		// An index past the end appends an error text and returns true, the same value extractText
		// gives for HTML.
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			buffer.append(StringDecoder.decode(""));
			return true;
		}
		return extractText(fetchMessage(index, true), buffer, StringDecoder.decode(""));
	}

	protected boolean openDefaultFolder(List<String> errors) throws InvalidInputException {
		// Needs a valid config. It then opens a fixed folder read-write, loads all its messages
		// and prefetches envelopes; a MessagingException becomes false, with its message added to
		// errors.
		if (!config.isValid()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			boolean opened = refreshMessages(StringDecoder.decode(""), false) >= 0;
			if (opened) {
				fetchEnvelopes();
			}
			return opened;
		} catch (MessagingException e) {
			if (errors != null) {
				errors.add(e.getMessage());
			}
			return false;
		}
	}
	

	public static String buildRawMessage(String date, String msgId, String from, String sender, String replyTo, 
			String to, String cc, boolean ta) throws VelroniaException {
		String EOL = "\r\n";
		// Writes header lines ended by CRLF, a blank line, and then the text passed as date, which
		// serves as the body. A null date returns an empty string, ta picks one of two fixed
		// lines, and the Date header is MailDateFormat of the time of the call.
		if(date == null) return "";
		MailDateFormat mdf = new MailDateFormat();
		StringBuffer sb = new StringBuffer(date.length()+2048);
		sb.append(StringDecoder.decode("")).append("").append(to).append(StringDecoder.decode("")).append(cc).append(StringDecoder.decode("")).append(EOL);
		sb.append(StringDecoder.decode("")).append(msgId).append(EOL);
		sb.append(StringDecoder.decode("")).append(from).append(EOL);
		sb.append(StringDecoder.decode("")).append(mdf.format(new Date(System.currentTimeMillis()))).append(EOL);
		if (sender != null && sender.trim().length() > 0) sb.append(StringDecoder.decode("")).append(sender).append(EOL);
		if (replyTo != null && replyTo.trim().length() > 0) sb.append(StringDecoder.decode("")).append(replyTo).append(EOL);
		if (ta) 
			sb.append(StringDecoder.decode("")).append(EOL);
		else 
			sb.append(StringDecoder.decode("")).append(EOL);
		
		sb.append(StringDecoder.decode("")).append(EOL);
		sb.append(StringDecoder.decode("")).append(EOL);
		sb.append(EOL); // End of headers
		sb.append(date); // Actual message
		return sb.toString(); 
		
	}

	protected void loadMessages(Message[] list) {
		// Replaces messages with a new Vector of holders in the same order. For POP3, each
		// holder's subject is set to the message's UID, which getMessageText2 returns later; a
		// failed UID read is logged and leaves it unset.
		this.messages = new Vector<MessageHolder>();
		boolean pop3 = isPop3();
		for (Message message : list) {
			MessageHolder part = new MessageHolder();
			part.setMessage(message);
			if (pop3) {
				// The cast needs folder to be a POP3Folder whenever config says POP3.
				POP3Folder pop3Folder = (POP3Folder) folder;
				try {
					part.setSubject(pop3Folder.getUID(message));
				} catch (MessagingException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+e.getMessage());
				}
			}
			messages.add(part);
		}
	}
	
	/** The sender could be null */
	public InternetAddress getSender2(int i) throws VelroniaException{
		// Returns null for an index past the end, no From, a first From that is not an
		// InternetAddress, or a read failure.
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {			
			Message m = fetchMessage(i, false);
			Address a[] = m.getFrom();
			if(a == null || a.length <= 0 || !(a[0] instanceof InternetAddress)) return null;
			
			return (InternetAddress)a[0];
		}catch(MessagingException me) {
			return null;
		}
	}	

	/**
	 * Returns the sent date of the message at the given index. A fixed date in
	 * 1970 is returned when the message has no sent date.
	 */
	public Date getSentDate2(int i) throws VelroniaException{
		// Reads the sent date from the live message. A missing date or a read error give the fixed
		// 1970 date, and any other exception is wrapped.
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {			
			Message m = fetchMessage(i, false);
			
			if (m.getSentDate() == null) {
				
				return new GregorianCalendar(1970, 1, 1).getTime();
			}
			return fetchMessage(i, false).getSentDate();
		}catch(MessagingException me) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		}catch(Exception e){
			throw new VelroniaException(e.getMessage());
		}
	}

	@Override
	public boolean checkConnection(String from, String to, String cc, String subject, String body, boolean flag)
			throws VelroniaException {
		// Implements ConnectionTester by sending: the six values go to sendMessage in the same
		// positions, with flag as html and no attachments.
		return sendMessage(from, to, cc, subject, body, flag, null);
	}
	
	/**
	 * Returns the size of the message at the given index, or -1 when the index
	 * is out of range.
	 */
	public int getSize3(int i) throws VelroniaException{
		// Message.getSize returns -1 when the size is unknown, so -1 can mean either that or an
		// index past the end.
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1;
		}
		try {			
			Message m = fetchMessage(i, false);
			return m.getSize();
		}catch(MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}
	
	public String getMessageText2(int i) {
		// Returns the holder's subject, which loadMessages fills with the POP3 UID; an index out
		// of range, negatives included, gives null.
		if (i >= 0 && i < messages.size()) {
			return messages.get(i).getSubject();
		}
		return null;
	}
	
	/** Re-parses the given header text and returns its non-empty lines. **/
	public static String encodeText(String text) {
		// Passes a fixed name to removeHeader, so the text is read by InternetHeaders and rebuilt
		// from trimmed, CRLF-ended lines; null and empty input come back unchanged.
		if (text == null || text.length() == 0) {
			return text;
		}
		return removeHeader("", text);
	}	
	
	/** Convenience method to simplify decoding of text. **/
	public static String decodeHeader(String text) {
		return decodeText(text, true);
	}	
	
	/** Helper method to convert a large string into InternetAddress */
	public static InternetAddress[] parseAddresses2(String stringAddresses) {
		// Strict parse; any exception gives null instead of an error.
		InternetAddress[] addresses = null;
		try {
			addresses = InternetAddress.parse(stringAddresses, true);
		}catch(Exception e) {
			return null;
		}
		return addresses;
	}
	
	public static MimeMessage parseMessage(InputStream is) throws MessagingException {
		// Copies all system properties, adds two fixed entries and builds a new Session on each
		// call, apart from this.session. The MimeMessage constructor reads the stream and does not
		// close it.
		Properties props = new Properties();
		props.putAll(System.getProperties());
        props.put(StringDecoder.decode(""), "");
        props.put(StringDecoder.decode(""), "");
        Session session = Session.getInstance(props);
        return new MimeMessage(session, is);
        
	}

	/**
	 * The first call loads the whole folder and clears the cache; later calls return the size of
	 * the loaded list without reading the folder again. -1 on failure, with lastError set.
	 */
	public int getMessageCount() {
		try {
			if (folder == null) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return 0;
			}
			if (messages == null) {
				loadMessages(folder.getMessages());
				if (messageCache != null) {
					messageCache.clear();
				}
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage());
			lastError = e.getMessage();
			return -1;
		}
		return messages.size();
	}
	
	
	public MimeMessage forwardRawMessage(String rawMessageData, String recipient, String subject) throws VelroniaException{
		MimeMessage mm = createMessage(rawMessageData);
		return forwardMessage(mm, recipient, subject); 
	}
	
	public MimeMessage forwardMessage(MimeMessage mm, String recipient, String subject) throws VelroniaException{
		// Wraps the message and sends it at once. Every failure, including a VelroniaException
		// from sending, is wrapped again with a fixed prefix.
		MimeMessage mimeMessage = null;
		
		try {		
			mimeMessage = wrapInMessage(mm, recipient, subject);
			sendToRecipients((Message) mimeMessage);
			return mimeMessage;
		} catch (MessagingException e) {
			String errorMessage = StringDecoder.decode("")+e.getMessage();
			throw new VelroniaException(errorMessage, e);
		} catch (Exception e) {
			String errorMessage = StringDecoder.decode("")+e.getMessage();
			throw new VelroniaException(errorMessage, e);
		}
		
	}
	
	public MimeMessage wrapInMessage(MimeMessage origMessage, String recipient, String subject) throws MessagingException, UnsupportedEncodingException {
    	
		// Builds a new message whose multipart holds an optional text part made from subject,
		// followed by the original message as one body part. The parameter named subject is used
		// as body text; the new subject is a fixed prefix plus the original subject.
		MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent(origMessage, "");

    	// Construct the message that carries the original one
    	MimeMessage newMsg = new MimeMessage(session);
    	Multipart mainPart = new MimeMultipart();
		
    	// Create a message part to represent the body text
		if (subject != null && subject.length() > 0) {
			MimeMessage m1 = new MimeMessage(session);
			m1.setText(subject);
	    	MimeBodyPart textBody = new MimeBodyPart();
	        textBody.setContent(subject, "");
	        mainPart.addBodyPart(textBody);
		}		
		
		// add the original message to the Multipart
		mainPart.addBodyPart(mbp);
		
		String temp = StringDecoder.decode("")+origMessage.getSubject();		
		newMsg.setSubject(temp);
		newMsg.setFrom(new InternetAddress(fromAddress, currentFolderName));
		newMsg.setContent(mainPart);
		// setRecipients with a String parses it as a comma-separated address list.
		newMsg.setRecipients(Message.RecipientType.TO, recipient);
		if(bypassHeader) {
			newMsg.addHeader("", generateId());
		}
		
		return newMsg;
	}

	/**
	 * Parses the given header text, removes the named header and returns the
	 * remaining non-empty lines, each terminated by CRLF.
	 */
	public static String removeHeader(String headerName, String headerText) {
		// A null name or null text returns null, and header text that cannot be read comes back
		// unchanged. InternetHeaders reads only up to the first blank line, so anything after the
		// headers is dropped.
		if (headerName != null && headerText != null) {
			StringBuffer sb = new StringBuffer(headerText.length());
			try {
				InternetHeaders headers = new InternetHeaders(FileUtil2.toInputStream(headerText));
				headers.removeHeader(headerName);
				Enumeration lines = headers.getAllHeaderLines();
				while (lines.hasMoreElements()) {
					String line = (String) lines.nextElement();
					// Blank lines are skipped, and each kept line is trimmed at both ends before
					// its CRLF.
					if (line != null && line.trim().length() > 0) {
						sb.append(line.trim()).append("\r\n");
					}
				}
			} catch (MessagingException e) {
				LoggingFW.logException(40000, "", e.getMessage(), e);
				return headerText;
			}
			return sb.toString();
		}
		return null;
	}
	
	public static void demo(String arg[]) {
		MailUtil s = new MailUtil(StringDecoder.decode(""), "", StringDecoder.decode(""), true, false, true);
		s.currentFolderName = "";
		s.fromAddress = "";
		String date = StringDecoder.decode("");
		String rawMessageData = StringDecoder.decode("");
		try {
			s.appendMessage("", "", "", date, rawMessageData);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	public static void main2(String arg[]) {

		try {
			byte filebytes[] = FileUtil2.readFileBytes(StringDecoder.decode(""));
			MimeMessage m =  new MailUtil().parseRawMessage(filebytes);
			StringBuffer buf = new StringBuffer(1024);
			boolean noErrors = extractTextPlain((Message) m, buf);
			if (noErrors) {
				System.out.println(buf.toString());
			}else {
				System.out.println(StringDecoder.decode("")+buf.toString()+StringDecoder.decode(""));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
  /**
   * Builds a reply to the given message and returns its recipients,
   * its subject and its plain-text body.
   */
  public String[] getMessageSummary(int i, boolean replyToAll) throws VelroniaException
  {
    // reply(replyToAll) builds a reply from the cached copy. s[0] joins the reply's bare recipient
    // addresses, s[1] is its subject or a fixed text, and s[2] comes from the original's content,
    // not the reply's. For a multipart only the first part whose type starts with text/plain is
    // used, prefixed and with newlines replaced by normalizeText; nested multiparts are not
    // searched.
    try
    {
      String[] s = new String[3];
   
      Message curr = fetchMessage(i, true).reply(replyToAll);
     
      if (curr == null)
        return s;

      if (curr.getAllRecipients() != null)
      {
        Address name[] = curr.getAllRecipients();

        StringBuffer tempBuf = new StringBuffer();
        for (int a = 0; a < name.length; a++)
          if (name[a] instanceof InternetAddress)
          {
            if (a > 0)
              tempBuf.append(StringDecoder.decode(""));
            tempBuf.append(((InternetAddress) name[a]).getAddress());
          }
        s[0] = tempBuf.toString();
      }

      if (curr.getSubject() != null)
        s[1] = curr.getSubject();
      else 
        s[1] = StringDecoder.decode(""); 

      Object o = fetchMessage(i, true).getContent(); 
      if (o instanceof String)
      {
        String temp = (String)o;
        s[2]=  FileUtil2.normalizeText( StringDecoder.decode("") + temp, "\n", StringDecoder.decode("")); 
      }
      else if (o instanceof MimeMultipart)
      {
        s[2] = "";
        Multipart mmp = (Multipart)o;
        
        for (int x=0; x<mmp.getCount();x++)
        {
          Part bp = mmp.getBodyPart(x); 
          String contentType = bp.getContentType();
          o = bp.getContent();
          if ( contentType != null && contentType.toLowerCase().startsWith("text/plain") )
          {
            String temp = (String)o;
            s[2]=  FileUtil2.normalizeText( StringDecoder.decode("") + temp, "\n", StringDecoder.decode("")); 
            break;
          }
        }
      }
      else 
      {
        s[2] = "";
      }

      return s;
    }
    catch (MessagingException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (IOException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (Exception  e)
    {
      throw new VelroniaException(e.getMessage(), e);
    }
  }
	
	
	/**
	* messagetoRawBytes
	* 
	* @return byte []
	*/
	public static byte[] messageToBytes(MimeMessage message)
	{
	  // Same result as toBytes, logged under the wrapper's name; a failure gives null.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
	  try
	  {
	    message.writeTo(baos);
	    return baos.toByteArray();
	  }
	  catch (MessagingException me)
	  {
	    LoggingFW.log(30000, "JavaMailWrapper", me.getMessage());
	    return null;
	  }
	  catch (IOException ie)
	  {
	    LoggingFW.log(30000, "JavaMailWrapper", ie.getMessage());
	    return null;
	  }
	}
	
	
	/**
	 * stripHeader
	 * 
	 * Strip off a specified header from message
	 * 
	 * @param subject String  header's name
	 * @param body String  message body
	 * @param moreThanOne boolean  remove more than one occurrence
	 *                             e.g. if header Received: is 
	 *                             specified, there could be more
	 *                             of Received: header in the
	 *                             body to be removed.
	 * @return String
	 */
	public static String stripHeader ( String subject, final String body, final boolean moreThanOne)
	{
	  // The name is lower-cased with a fixed suffix ensured and matched anywhere in the
	  // lower-cased body, not only at a line start. It counts only when it occurs before the
	  // position of a fixed marker, and if that marker is missing the body comes back unchanged.
	  if (subject == null || body == null)
	    return null;
	  if (!subject.endsWith(StringDecoder.decode("")))
	    subject = subject.toLowerCase() + StringDecoder.decode("");
	  else
	    subject = subject.toLowerCase();
	  
	  final String lower = body.toLowerCase();
	  final StringBuffer sb = new StringBuffer(body.length());
	  
	  final int i = lower.indexOf(subject);
	  final int j = lower.indexOf(StringDecoder.decode(""));
	  if (i == -1 || i > j)
	    return body;
	  
	  // k is the CRLF after the match, and the span from i to k plus 2 is removed. Example: 'A:
	  // 1\r\nB: 2\r\n' with i at 0 drops 'A: 1\r\n', 6 characters.
	  final int k = body.indexOf("\r\n", i);
	  sb.append(body.substring(0,i));
	  sb.append(body.substring(k+2));
	  
	  // Only logs when the result's length differs from the body length minus (k - i + 2).
	  if (sb.length() != body.length() - ((k-i)+2))
	    LoggingFW.log(30000, "JavaMailWrapper", 
	        StringDecoder.decode("") + 
	        sb.length() + 
	        StringDecoder.decode("") + 
	        body.length() + 
	        StringDecoder.decode("") + subject + StringDecoder.decode("") + ((k-i)+2));
	  
	                                  
	  final String tempString = sb.toString();
	  
	  // The recursion strips again from the shortened text until the name no longer occurs before
	  // the marker.
	  if (moreThanOne)
	    return MailUtil.stripHeader(subject, tempString, true);
	  else 
	    return tempString;
	}

	/**
	 *  A new connection to the specified host
	 * 
	 *@param  host  host name or address of the mail server
	 *@param  user  username for login
	 *@param  pswd  password for login
	 */
	public MailUtil(final String host, String user, String pswd,
		final boolean auth, final boolean closed, final boolean debug)
	{
		// Resets the connection fields, then splits host at a fixed separator found after position
		// 0: the text before it is the host, and a number after it is the port, which stays 25 if
		// it cannot be parsed. Null user and password become empty. charset, the store URL, is set
		// empty, so initSession creates no Store and this instance can only send.
		this.pop3Port = 110;
		this.currentMessage = null;
		this.errorMessage = null;
		this.bypassHeader = true;
		this.contentSubtype = null;
		this.authenticated = false;
		this.host = null;
		this.password = null;
    this.port = 25;
    this.username = null;
    this.charset = null;
		folders = new Hashtable<String,Folder>();
		this.autoReconnect = true;
    
		if (user == null)
			user = ""; 
		if (pswd == null)
			pswd = ""; 

		int colon = -1 ;
		if (host != null  &&  (colon = host.indexOf(StringDecoder.decode(""))) > 0)
		{
			this.host = host.substring(0, colon); 
			try
			{
			  this.port = Integer.parseInt(host.substring(colon + 1 )); 
			} catch (NumberFormatException nfe) { }
		}
		else
			this.host = host; 
		config = new MailAccount();

		encoding = charset = currentFolderName = label = 
		this.fromAddress = ""; 
		this.authenticate = auth;
		this.username = user;
		password = pswd;
		this.closed = closed;
		this.debug = debug;
		
		configureProperties();
	}

	/**
	 * Adds one MimePart record for each leaf of the part tree, numbering them with appendNumber
	 * under number. A multipart adds a placeholder record and recurses into each body part, and a
	 * nested message recurses into its content. A String becomes a text record. An InputStream is
	 * read as text when its type contains a given marker, and is otherwise recorded as an
	 * attachment that is either kept as a Part or read into memory, depending on loadAttachments.
	 */
	public static void collectParts(Part p, Vector<MimePart> parts, boolean isAttachment, String number, String type, boolean loadAttachments) throws VelroniaException
	{
	  if (parts == null)
	    throw new VelroniaException(StringDecoder.decode(""));
	  
    try
    {
      int counter = 1;
      String rawType = p.getContentType();
      // subType is decodeText of the raw Content-Type and is used below as the charset name when
      // bytes are turned into text.
      String subType = decodeText(rawType, false);
      String headerValue = extractHeaderValue(rawType);
      
  
      Object o = null;
      try
      {
        // If getContent fails, a MimeBodyPart falls back to its raw, undecoded stream and other
        // parts to their decoded stream.
        o = p.getContent();
      }
      catch (IOException ix)
      {
        if (p instanceof MimeBodyPart)
          o = ((MimeBodyPart)p).getRawInputStream();
        else 
          o = p.getInputStream();
      }

      // Looking for MIME headers Content-Transfer-Encoding.
      String[] encoding = p.getHeader("Content-Transfer-Encoding");
      // Any Content-Transfer-Encoding value mentioning base64 makes the stream text below get
      // Base64-decoded here.
      boolean isEncoded = false;
      if (encoding != null)
      {
        for (int v=0; v<encoding.length; v++)
          if (encoding[v].toLowerCase().indexOf("base64") != -1)
            isEncoded = true;
      }
      
      if (o instanceof String)
      {
        MimePart b = null;
        if (rawType != null && rawType.toLowerCase().startsWith("text/html") )
          b = new MimePart(MimePart.KIND_HTML, (String)o, MailUtil.appendNumber(number, counter++), null);
        else 
          b = new MimePart(MimePart.STATE_UNKNOWN, (String)o, MailUtil.appendNumber(number, counter++), null);
        
        b.setContentType(rawType);
        // The part's file name is stored as the subject and, just below, its first Content-ID as
        // the filename; other methods read these fields in that crossed sense.
        b.setSubject(p.getFileName());
        b.setOriginalName(type);
        b.readHeaders(p);
        
        // Content id may need to go somewhere else
        String cids[] = p.getHeader("Content-ID");
        if (cids != null && cids.length > 0)
          b.setFilename(cids[0]);
        
        if (isAttachment)
          b.setFlags(MimePart.STATE_READY);

        if (encoding != null)
          for (int a=0; a<encoding.length; a++)
          {
            // A base64 text part without a file name is marked removed. Every transfer-encoding
            // value is stored as contentId, so the last one remains.
            if (encoding[a].toLowerCase().indexOf("base64") != -1 && 
                (b.getSubject() == null || b.getSubject().trim().length() == 0))
              b.setRemoved(true);
            b.setContentId(encoding[a]);
          }

        parts.addElement(b);
      }
      else if (o instanceof Multipart)
      {
        Multipart mp = (Multipart) o;
        int mcount = mp.getCount();
        // The isAttachment handed to the children is recomputed from this multipart's type,
        // replacing what the caller passed.
        isAttachment = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0; 
        
        // Store a dummy node for the multi-part content
        MimePart p1 = new MimePart(MimePart.STATE_UNKNOWN, "", number, null);
        p1.setContentType(mp.getContentType());
        p1.setOriginalName(headerValue);
        p1.readHeaders(p);
        parts.addElement(p1);
    
        for (int j = 0; j < mcount; j++)
        {
          BodyPart bp = mp.getBodyPart(j);
          collectParts(bp, parts, isAttachment, MailUtil.appendNumber(number, counter++), headerValue, loadAttachments);
        }
      } // Multipart
      else if (o instanceof MimeMessage)
      {
        MimeMessage mm = (MimeMessage) o;
        try
        {
          o = mm.getContent();
        }
        catch (MessagingException ce)
        {
          LoggingFW.log(10000, "JavaMailWrapper",
            StringDecoder.decode("") + 
            MessagingException.class.getName() +
            StringDecoder.decode("") + 
            ce.getMessage());
          // A nested message whose content cannot be read is logged and skipped; records gathered
          // so far stay in parts.
          return;
        }

        LoggingFW.log(10000, "JavaMailWrapper",
          o.getClass().getName());

        if (o instanceof String)
        {
          MimePart b = new MimePart(MimePart.STATE_UNKNOWN, (String)o, MailUtil.appendNumber(number, counter++), null);
          b.setContentType(p.getContentType());
          b.setSubject(p.getFileName());
          b.setOriginalName(type);
          b.readHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);

          parts.addElement(b);
        } // Text
        else if (o instanceof Multipart)
        {
          Multipart mp = (Multipart) o;
          int mcount = 0;

          try { mcount = mp.getCount(); } catch (MessagingException ce) 
          {
            LoggingFW.log(10000, "JavaMailWrapper",
              StringDecoder.decode("") +
              ce.getClass().getName() + 
              StringDecoder.decode("") +
              ce.getMessage());
          }

          isAttachment = ((Multipart) o).getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0; 
          for (int j = 0; j < mcount; j++)
          {
            BodyPart bp = mp.getBodyPart(j);
            collectParts(bp, parts, isAttachment, MailUtil.appendNumber(number, counter++), headerValue, loadAttachments);
          } // Mime multipart
        }
      } // MIME message
      else if (o instanceof InputStream)
      {
        // The stream is read in 2048-byte chunks, each decoded to text with subType as the
        // charset, or UTF-8 when base64 is flagged.
        if (rawType.indexOf(StringDecoder.decode("")) >= 0)
        {
          final InputStream is = (InputStream) o;
  
          // This may be text or something else in streams
          final int BUFFER_SIZE = 2* 1024;
          final byte[] buffer = new byte[BUFFER_SIZE];
  
          StringBuffer sb2 = new StringBuffer();
          int temp=0;
  
          while (true)
          {
            try
            {
              temp = is.read(buffer);
              if (temp == -1)
                break;
            }
            catch (IOException ioe) { LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());break; };
  
            String part = null;
  
            // A short read decodes only its first temp bytes; a full read decodes all 2048.
            if (temp < BUFFER_SIZE)
            {
              // the buffer was not filled
              if (subType != null && subType.length() > 0)
              {
                try
                  {
                  if (isEncoded)
                  {
                    part = new String(buffer,0, temp, "UTF-8");
                  }
                  else if (subType.equalsIgnoreCase(StringDecoder.decode("")))
                    part = new String(buffer, 0, temp, new CharsetProvider().charsetForName("UTF-7"));
                  else 
                    part = new String(buffer, 0, temp, subType);
                  }
                  catch (UnsupportedEncodingException x)
                  {
                    part = new String(buffer, 0, temp);
                  }
                  catch (Throwable z)
                  {
                    LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") +
                      z.getClass().getName() + 
                      StringDecoder.decode("") +
                      z.getMessage());
                    part = "";
                  }
  
              }
              else 
                part = new String(buffer, 0, temp);
              
              // The length check only logs; character count and byte count differ for any
              // multi-byte charset.
              if (part.length() != temp)
                LoggingFW.log(10000, "JavaMailWrapper",
                  StringDecoder.decode("") +
                  part.length() +
                  StringDecoder.decode("") +
                  buffer.length); 
              
              sb2.append(part);
              continue;
            }
            else
            {
              if (subType != null && subType.length() > 0)
              {
                try
                {
                  if (isEncoded)
                    part = new String(buffer, "UTF-8");
                  else if (subType.equalsIgnoreCase(StringDecoder.decode("")))
                    part = new String(buffer, new CharsetProvider().charsetForName("UTF-7"));
                  else 
                    part = new String(buffer, subType);
                }
                catch (UnsupportedEncodingException x)
                {
                  part = new String(buffer);
                }
                catch (Throwable z)
                {
                  LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") +
                      z.getClass().getName() + 
                      StringDecoder.decode("") +
                      z.getMessage());
                  part = "";
                }
              }
              else 
              {
                part = new String(buffer);
              }
            }
  
            sb2.append(part);
          }
  
          // The message body is BASE 64 encoded
          byte[] data = null;
          // For base64, the gathered text is decoded to bytes with ByteCodec, then turned back
          // into text with subType (UTF-7 for one fixed name), falling back to UTF-8 on any error.
          if (isEncoded)
          {
            data = ByteCodec.decode (sb2.toString().toCharArray());
            //  Decode the buffer according to the content type
            try
            {
              if (subType.equalsIgnoreCase(StringDecoder.decode("")))
              {
                sb2 = new StringBuffer();
                sb2.append(new String(data, new CharsetProvider().charsetForName("UTF-7")));
              }
              else 
              {
                sb2 = new StringBuffer();
                sb2.append(new String(data, subType));
              }
            }
            catch (Throwable x)
            {
              LoggingFW.log(10000, "JavaMailWrapper",
                StringDecoder.decode("") + x.getMessage());
              try
              {
                sb2.append(new String(data, "UTF-8"));
              }
              catch (Throwable x2)
              {
                LoggingFW.log(10000, "JavaMailWrapper",
                    StringDecoder.decode("") + x2.getMessage());
              }
            }
          }
          
          // data holds the decoded bytes for base64 parts and is null otherwise.
          MimePart b = new MimePart (MimePart.STATE_UNKNOWN, sb2.toString(), MailUtil.appendNumber(number,counter++), data);
          b.setContentType(rawType);
          b.setSubject(p.getFileName());
          b.setOriginalName(type);
          b.readHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);
  
  
          if (isEncoded )
          {
            if (b.getSubject() == null || b.getSubject().trim().length() == 0)
              b.setRemoved(true);
          }
          parts.addElement(b);
        }
        else 
        {
          MimePart b = new MimePart(MimePart.KIND_TEXT, "", MailUtil.appendNumber(number, counter++), null); 
          b.setContentType(rawType);
          b.setSubject(getAttachmentName(p));
          b.setOriginalName(type);
          b.readHeaders(p);
          String cids[] = p.getHeader("Content-ID");
          if (cids != null && cids.length > 0)
            b.setFilename(cids[0]);
          
          // Without loadAttachments the record keeps the Part itself and empty text, so
          // findAttachment and getAttachment read the bytes later through getPart().
          if (!loadAttachments)
          {
            b.setText("");
            b.setPart(p);
            parts.addElement(b);
          }
          else 
          {
            // A part of unknown size is only logged and is not added to parts at all.
            if (p.getSize() < 0)
            {
              LoggingFW.log(10000, "JavaMailWrapper",
                  StringDecoder.decode("")); 
            }
            else 
            {
              int totalsize =0;
              // getSize is the transfer-encoded size, which for base64 exceeds the decoded length.
              // If FileUtil2.readBytes reports -1, the transfer-encoding header is removed, the
              // raw stream is read instead and the record is marked as an attachment.
              byte[] buffer = b.allocateData(p.getSize());
              totalsize = FileUtil2.readBytes((InputStream)p.getContent(), buffer);
              if (totalsize == -1)
              {
                p.removeHeader("Content-Transfer-Encoding");
                totalsize = FileUtil2.readBytes(p.getInputStream(), buffer);
                b.setAttachment(true);
              }
              if (totalsize != -1 && totalsize != buffer.length)
              {
                byte[]tempBuf = b.allocateData(totalsize);
                System.arraycopy(buffer, 0, tempBuf, 0, totalsize);
              }
                  
              if (rawType != null && rawType.toLowerCase().startsWith("text"))
                b.setText(new String(buffer));
              parts.addElement(b);
            }
          }
        }
      } // Input stream
    } // Try
    catch (IOException ie)
    {
      throw new VelroniaException(ie.getMessage(), ie);
    }
    catch (MessagingException me)
    {
      throw new VelroniaException(me.getMessage(), me);
    }
	}
	
	/**
	 * Returns the complete raw content of a message.
	 * 
	 * @param mailNo int
	 * @return byte[] or null on failure
	 */
	public byte [] getRawMessage(int mailNo)
	{
	  // For stores other than POP3, a FetchProfileFactory profile is applied first, and its
	  // failure is only logged. Returns the serialized message, or null on failure.
	  MimeMessage msg = (MimeMessage)fetchMessage(mailNo, true); 
	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
    try
    {
      // IMAP protocol
      if (!isPop3())
      {
        try 
        {
          FetchProfileFactory fpf = new FetchProfileFactory();
          FetchProfile op = fpf.createFetchProfile();           
          if (op != null)
          {
            MimeMessage[] messages = new MimeMessage[]{msg};
            folder.fetch(messages,op);
          }
        }
        catch (Throwable x) 
        {
          LoggingFW.log(40000, this, StringDecoder.decode("") +  x.getMessage());
        }
      }
     
      msg.writeTo(baos);
      return baos.toByteArray();
    }
    catch (MessagingException me)
    {
      LoggingFW.log(30000, "JavaMailWrapper", me.getMessage());
      return null;
    }
    catch (IOException ie)
    {
      LoggingFW.log(30000, "JavaMailWrapper", ie.getMessage());
      return null;
    }
	}
	
	public String getMessageHeaders(int mailNo)
	{
    try
    {
      // Despite the name, returns the whole message text, headers and body, through
      // messageToString.
      MimeMessage msg = (MimeMessage) fetchMessage(mailNo, true);
      return messageToString(msg);
    }
    catch (ClassCastException cce)
    {
      LoggingFW.logException(40000, this, StringDecoder.decode(""), cce);
      return "";
    }
	}
	
	

	protected String description;

	protected Hashtable<String, Folder> folderCache;





	/**
	 * <p>
	 * Sends the given message to the specified recipients. It opens transport
	 * using the addresses present in the message. Make sure the message is of
	 * type MimeMessage. If any other type is passed, it will through error.
	 * 
	 * @param message Message to send
	 * @param recipients Addresses of recipients to whom the message to be sent
	 * 
	 * @return Returns TRUE once the transport has been closed. If no
	 * recipients are given, the message is only logged.
	 * 
	 * @throws VelroniaException if connecting or sending fails
	 */
	public boolean send(Message message, Address[] recipients)
			throws VelroniaException {

		Message mimeMessage = message;
		Transport t = null;
		
		try {

			if( authenticated ) {
				try {
					 // With authenticated set, the full message text is kept in errorMessage
					 // before sending.
					 errorMessage = messageToString( (MimeMessage)mimeMessage );
				} catch( Exception ex ) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage()); 
				}				
			}

			// debug chooses which transport name is asked for; the session properties from
			// configureProperties supply host and port.
			t = session.getTransport(this.debug ? "" : "");

			// Session.getTransport returns a new, unconnected transport, so connect with no
			// arguments normally runs here, using the session's host, port and authenticator.
			if (!t.isConnected()) {
				try {
					/**
					 * The connect method must be called to connect to the
					 * SMTP host specified in the host property.
					 */
					t.connect();
				} catch (MessagingException ex) {
					throw new VelroniaException(StringDecoder.decode("")
							+ ex.getMessage(), 1);
				}
			}
			
			// saveChanges updates Message-ID, MIME headers and content type before the send.
			mimeMessage.saveChanges();

			this.currentMessage = (MimeMessage) message;

			if (recipients == null) {

				LoggingFW.log(30000, this,
						StringDecoder.decode("") + message.toString());

			} else {
				// A new SmtpTransportLogger is attached on each send, as both transport and
				// connection listener, after connect has run, so it sees the send and close but
				// not the connect.
				SmtpTransportLogger logger = new SmtpTransportLogger();
				logger.logEvent(host, username);
				t.addTransportListener(logger);
				t.addConnectionListener(logger);
				t.sendMessage(mimeMessage, recipients);
			}
			t.close();
			return true;
		} catch (MessagingException msge) {
			StringBuffer s = new StringBuffer();
			s.append(msge.getMessage());

			// The nested exception's message is appended after a fixed separator.
			Exception ex = msge.getNextException();
			if (ex != null) {
				s.append( StringDecoder.decode("")).append(ex.getMessage());
			}
			throw new VelroniaException(s.toString(), msge);
		}
	}

	/**
	 * Writes the message into a byte array.
	 * 
	 * @return the bytes of the message, or null if it could not be written
	 */
	public static byte[] toBytes( MimeMessage mmsg ) {
		// The 2048-byte starting buffer grows as needed; null on failure, which
		// addAttachments(byte[], List) treats as keeping the original bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		try { 
			mmsg.writeTo(baos); 
			return baos.toByteArray();
		} catch( MessagingException ex ) {
			LoggingFW.log(30000, "", ex.getMessage() ); 
		} catch( IOException ex ) {
			LoggingFW.log(30000, "", ex.getMessage() + StringDecoder.decode("") + ex.getClass().getName() ); 
		}
		return null;
	}

	/**
	 * <p>
	 * Identifies the folder separator character for this mail store.
	 * 
	 * @param folderName
	 * 
	 * @return char Returns the separator character of the folder. Returns the
	 * character 0 if the specified folder could not be found or its separator
	 * could not be read.
	 */
	public char getFolderSeparator(String folderName) {
		// Looks the folder up in the folders map, so loadFolders must have registered it; an
		// unknown folder or a read error give (char) 0.
		Folder folder = getFolder(folderName);
		if (folder == null) {
			return (char) 0;
		}

		try {
			return folder.getSeparator();
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName);
		}
		return (char) 0;
	}

	/**
	 * <p>Constructs valid object for safe usage in all methods</p>
	 * 
	 */
	public MailUtil(MailAccount config) {
		// Defaults
		pop3Port = 110;
		// Copies MailAccount settings into fields, some under other names: getDisplayName becomes
		// host, getTimeout the port, isVerbose the authenticate flag and toConnectionString the
		// store URL in charset. closed and debug follow protocol values 1 and 2, and the cache
		// exists only when isEnabled is true. initSession runs directly with config.toProperties,
		// so configureProperties is skipped.
		currentMessage = null;
		contentSubtype = null;
		autoReconnect = true;
		errorMessage = null;
		authenticated = false;
		host = null;
		password = null;
		port = 25;
		username = null;
		charset = null;
		folderCache = new Hashtable<String, Folder>();
		bypassHeader = true;

		// Set class variables
		this.config = config;

		// Set properties
		Properties properties = config.toProperties();
		charset = config.toConnectionString();

		if (this.config.isEnabled()) {
			messageCache = new Hashtable<Integer, MimeMessage>();
		}
		host = config.getDisplayName();
		port = config.getTimeout();
		authenticate = config.isVerbose();
		username = config.getUserName();
		password = config.getPassword();

		closed = config.getProtocol() == 1;
		debug = config.getProtocol() == 2;

		setCurrentFolderName(config.getFolderName());
		setExcludeFilter(config.getEmailAddress());

		initSession(properties);
	}

	/**
	 * Accepts a MIME file that represents an e-mail message and creates
	 * javax.mail.internet.MimeMessage object from it, together with the given
	 * attachments.
	 */
	public MimeMessage readMessage(File mimeFile,
			List<File> attachments) throws MessagingException, IOException {
		FileInputStream fis = new FileInputStream(mimeFile);
		MimeMessage msg = attachFiles(fis, attachments);
		fis.close();
		return msg;
	}

	/**
	 * Returns an array containing list of recipients of the given type for the
	 * specified message. If the recipients cannot be read, the values of a
	 * header are returned instead.
	 * 
	 * @param index
	 *            Sequential number of the e-mail message. An array holding an
	 *            empty string is returned if index crosses the range of the
	 *            available messages.
	 * 
	 * @param recipient_Type
	 * 
	 * @return String[]
	 */
	public String[] getRecipients(int index,
			Message.RecipientType recipient_Type) {
		// Returns one string per recipient of the type; no recipients of that type leave the
		// single empty entry. On a read failure the values of a fixed header are returned as they
		// are, or the single empty entry.
		String strings[] = { "" };

		if (index >= messages.size()) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return strings;
		}

		try {
			Message m = fetchMessage(index, false);
			Address[] recipients = m.getRecipients(recipient_Type);
			if (recipients != null) {
				strings = new String[recipients.length];
				for (int j = 0; j < recipients.length; j++) {
					strings[j] = recipients[j].toString();
				}
			}
		} catch (MessagingException me) {
			try {
				Message m = fetchMessage(index, false);
				String[] header = m.getHeader("");
				if (header != null) {
					return header;
				}
			} catch (MessagingException me2) {
				// This is okay.
				return strings;
			}
		}
		return strings;
	}

	/**
	 * Returns the attachment from the message
	 * 
	 * @param msg
	 *            MimeMessage instance
	 * @param nameStartingWith
	 *            Name of the attachment to search for. It has to match the
	 *            name of the part exactly.
	 */
	public static byte[] getAttachment(MimeMessage msg,
			String nameStartingWith) throws VelroniaException {

		// Returns the first part whose stored file name (the MimePart subject, see collectParts)
		// equals nameStartingWith exactly. Parts kept unloaded still hold a Part, which
		// readPartBytes decodes; others return their stored bytes.
		if (msg != null) {
			Vector<MimePart> parts = new Vector<MimePart>(20, 20);
			collectParts(msg, parts, false);
			for (int j = 0; j < parts.size(); j++) {
				MimePart mPart = parts.get(j);
				LoggingFW.log(10000, "", parts.get(j).getClass().getName());
				if (mPart.getSubject() != null
						&& mPart.getSubject().equals(nameStartingWith)) {
					Part apart = mPart.getPart();
					if (apart != null) {
						return readPartBytes(apart, mPart.getSubject());
					} else {
						return mPart.getBytes();
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Searches all the parts of the specified argument message for attachments
	 * and adds them to the list for further processing.
	 */
	public int extractAttachments(MimeMessage msg,
			String prefix, List<Object> results) throws MessagingException {
		// Despite the name, this adds the entries of results to msg as attachments, with prefix as
		// the body text and html off, and returns how many entries there were.
		return addAttachments(msg, prefix, results, false, false);
	}

	/**
	 */
	public String getFolderName() {
		return folderName;
	}

	/**
	 * Extracts only the value of the header from the token.
	 * 
	 * @param s
	 *            Header token
	 */
	private static String extractHeaderValue(String s) {
		String s_trimmed, value;

		// Returns the value of the first token, split at a fixed separator, that starts with a
		// given parameter name, after three fixed replacements and trimming; empty when the text
		// lacks a given marker.
		if (s == null || s.toLowerCase().indexOf("") < 0) {
			return "";
		}

		Tokenizer st = new Tokenizer(s, StringDecoder.decode(""));

		for (int j = 0; j < st.countTokens(); j++) {
			s_trimmed = st.tokenAt(j).trim();
			if (s_trimmed.trim().toLowerCase().startsWith("")) {
				value = FileUtil2.replace(s_trimmed.substring("".length()),
						StringDecoder.decode(""), StringDecoder.decode(""));
				value = FileUtil2.replace(value, "", StringDecoder.decode(""));
				value = FileUtil2.replace(value, "", StringDecoder.decode(""));
				return value.trim();
			}
		}

		return "";
	}

	/**
	 * Checks the IMAP attributes of the folder. Returns false if one of them
	 * marks the folder or if the attributes cannot be read.
	 * 
	 * @param folder
	 *            Javamail folder instance
	 * 
	 * @return boolean
	 * 
	 */
	private boolean isSelectable(Folder folder) {
		// Non-IMAP folders and null always pass. An IMAP folder fails when one attribute equals a
		// fixed text, ignoring case, or when its attributes cannot be read.
		if (folder instanceof IMAPFolder) {
			String attributes[];
			try {
				if ((attributes = ((IMAPFolder) folder).getAttributes()) != null) {
					for (int i = 0; i < attributes.length; i++) {
						if (attributes[i]
								.equalsIgnoreCase(StringDecoder
										.decode(""))) {
							return false;
						}
					}
				}
			} catch (MessagingException me) {
				LoggingFW.logError(40000, this,
						StringDecoder.decode("") + me.getMessage(), me);
				return false;
			}
		}
		return true;
	}

	/**
	 * The session is configured using the properties specified in the argument.
	 * If a store URL is configured, the store is created from it.
	 * 
	 * @param props
	 *            Properties (configuration settings) for the JavaMail Session
	 */
	/** Local host name that SMTP sends in its greeting. */
	public void setLocalHost(String localHost) {
		// Session.getProperties returns the session's own Properties, so this changes transports
		// created afterwards; session must already exist.
		session.getProperties().put("mail.smtp.localhost", localHost);
	}

	/** Local port that the SMTP connection binds to. */
	public void setLocalPort(String localPort) {
		session.getProperties().put("mail.smtp.localport", localPort);
	}

	/**
	 * Session.getInstance builds a new session on every call, unlike getDefaultInstance, so each
	 * call replaces the previous session and store.
	 */
	private void initSession(Properties props) {
		try {
			if (authenticate) {
				session = Session.getInstance(props, new PasswordAuthenticator(
						username, password));
			} else {
				session = Session.getInstance(props, null);
			}

			// Use URL Name processing and create store
			if (charset != null && charset.length() > 0) {
				URLName urlName = new URLName(charset);
				// The logged URL is rebuilt with a null password field.
				LoggingFW.log(10000, this,
						StringDecoder.decode("") + new URLName(urlName.getProtocol(), urlName.getHost(),
								urlName.getPort(), urlName.getFile(), urlName.getUsername(), null));
				store = session.getStore(urlName);
			}
		} catch (NoSuchProviderException nspe) {
			// An unknown store protocol is logged and leaves store unset; the session is already
			// built by then.
			LoggingFW.logError(40000, this, nspe.getMessage(), nspe);
		}

		if (LoggingFW.isDebugEnabled("") && session != null) {
			session.setDebug(true);
		}
	}

	public static void main(String args[]) {
		long start, end;
		MailUtil tester = new MailUtil("", StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""), "",
				StringDecoder.decode(""), "", "", false);
		try {
			start = System.currentTimeMillis();
			tester.verifyConnection();
			int messageCount = tester.getMessageCount();
			end = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + messageCount + StringDecoder.decode("") + FileUtil2.formatDuration(end - start) + StringDecoder.decode(""));

			start = System.currentTimeMillis();
			for (int i = 0; i < messageCount; i++) {
				tester.deleteMessage(i, true);
				if (i > 0 && i % 100 == 0)
					System.out.println(StringDecoder.decode("") + i);
			}
			end = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + FileUtil2.formatDuration(end - start) + StringDecoder.decode(""));
		} catch (VelroniaException ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Looks for embedded data tokens in the message text. Each token whose
	 * type lies between `:' and `;' and whose content follows `,' is decoded
	 * and added as an attachment, and the token is replaced in the text by a
	 * reference to it.
	 */
	public MimeMessage createMessage(String address_From,
			String address_ReplyTo, String address_To, String subject,
			String message, boolean appendMessage,
			List<Object> attachments, boolean inlineImages) throws VelroniaException {
		// Looks for data tokens with HeaderTokenizer and replaces each accepted one with a fixed
		// reference to a random 15-character name, adding its bytes as a MessageData attachment. A
		// token qualifies when its ':' is past index 7 and ';' and ',' follow in that order; the
		// text between ';' and ',' must match a fixed encoding name.
		List<TextToken> v = new ArrayList<TextToken>();
		int j = HeaderTokenizer.collectMatches(message,
				StringDecoder.decode(""), v);

		if (j > 0) {
			String s, s2, s3, mimeType, fileName;
			StringBuffer sb = new StringBuffer();
			TextToken t;
			int colonIndex, semiColonIndex, commaIndex, previous = 0;
			boolean appendError = false;

			for (int i = 0; i < v.size(); i++) {
				t = v.get(i);
				s = s2 = t.getText();
				semiColonIndex = s.indexOf(';');
				colonIndex = s.indexOf(':');
				commaIndex = s.indexOf(',');

				if (colonIndex > 7 && semiColonIndex > colonIndex
						&& commaIndex > semiColonIndex) {
					// For a token shaped scheme:type;enc,data, mimeType is the text between ':'
					// and ';', and the data runs from after ',' to the token's end, with its last
					// character dropped.
					mimeType = s2.substring(colonIndex + 1, semiColonIndex);
					s3 = s2.substring(semiColonIndex + 1, commaIndex);

					if (s3.equalsIgnoreCase("")) {
						byte b[] = ByteCodec.decode(s2.substring(commaIndex + 1,
								s2.length() - 1).toCharArray());
						MessageData md = new MessageData();
						// MessageData fields are reused as setContentWithAttachments expects:
						// sender is the file name, subject the MIME type and recipient the
						// Content-ID, which is the same random name.
						fileName = FileUtils.randomString(15);
						md.setSender(fileName);
						md.setContent(b);
						md.setSubject(mimeType);
						md.setRecipient(fileName);
						if (attachments == null) {
							attachments = new ArrayList<Object>();
						}
						attachments.add(md);

						sb.append(message.substring(previous, (v
								.get(i)).getStart()));
						sb.append(StringDecoder.decode("")).append(fileName)
								.append("");
						previous = v.get(i).getEnd();
					} else {
						// A token with another encoding stops the loop and the message is composed
						// from the untouched text, though attachments added for earlier tokens
						// stay in the list.
						appendError = true;
						break;
					}
				}
			}

			if (!appendError) {
				sb.append(message.substring(previous));
				// composeMessage takes these by position, so address_From is its sender,
				// address_ReplyTo its to and address_To its cc.
				return composeMessage(address_From, address_ReplyTo, address_To,
						subject, sb.toString(), appendMessage,
						attachments);
			}
		}

		return composeMessage(address_From, address_ReplyTo, address_To,
				subject, message, appendMessage, attachments);
	}

	/**
	 * <p>
	 * Checks for validity of the e-mail address. Mail delivery is not being
	 * attempted.
	 * 
	 * @param emailAddress
	 *            Email address that needs to be verified
	 */
	public static boolean isValidEmail(String emailAddress) {
		// Needs a fixed text in the address and a strict InternetAddress.parse; parse accepts
		// comma-separated lists, so several addresses also pass.
		if (emailAddress == null
				|| emailAddress.indexOf(StringDecoder.decode("")) == -1) {
			return false;
		}

		try {
			InternetAddress.parse(emailAddress, true);
		} catch (AddressException e) {
			return false;
		}
		return true;
	}

	/**
	 * Configures properties required for communicating with the mail server
	 */
	protected void configureProperties() {
		// Builds the session properties from the fields. Transport-scoped keys get host and port,
		// and store- and retrieval-scoped keys get pop3Port. debug picks the transport name and
		// changed the store and retrieval names. closed or debug, and changed or a system
		// property, add further groups gated on other system properties, and several system
		// properties are copied in when set. initSession then builds the Session, and the Store
		// when charset is set.
		Properties props = new Properties();
		String transport = debug ? "" : "";
		props.put(StringDecoder
				.decode("") + transport + StringDecoder.decode(""), host);
		props.put(StringDecoder
				.decode("") + transport + StringDecoder.decode(""), "" + port);

		props.put(StringDecoder
				.decode("") + transport + StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder
				.decode("") + transport + StringDecoder.decode(""), StringDecoder.decode(""));
		String storeProtocol = changed ? "" : "";
		String retrievalProtocol = changed ? "" : "";
		props.put(StringDecoder
				.decode("") + storeProtocol + StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder
				.decode("") + storeProtocol + StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder
				.decode("") + retrievalProtocol + StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder
				.decode("") + retrievalProtocol + StringDecoder.decode(""), StringDecoder.decode(""));
		props
				.put(
						StringDecoder.decode("") + retrievalProtocol + StringDecoder.decode("") , "" + pop3Port);
		props
				.put(
						StringDecoder.decode("") + storeProtocol + StringDecoder.decode("") , "" + pop3Port);

		props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder.decode(""), StringDecoder.decode(""));

		if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).trim().length() > 0){
			props.put(StringDecoder.decode(""),System.getProperty(StringDecoder.decode("")));
		}
		
		if (closed || debug) {
			if (System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))){
				props.put(StringDecoder.decode(""),""); 
				props.put(StringDecoder.decode(""), StringDecoder.decode(""));
				props.put(StringDecoder.decode(""), "");
				props.put(StringDecoder.decode(""),StringDecoder.decode(""));
			}
			if (closed) {
				props.put(StringDecoder
						.decode("") + transport + StringDecoder.decode("") , StringDecoder.decode(""));
			}
		}
		if (changed
				|| System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) {
			if (System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))){
				props.put(StringDecoder.decode(""),""); 
				props.put(StringDecoder.decode(""), StringDecoder.decode(""));
				props.put(StringDecoder.decode(""), "");
				props.put(StringDecoder.decode(""),StringDecoder.decode(""));
				
				props.put(StringDecoder.decode(""), "");
				props.put(StringDecoder.decode(""), StringDecoder.decode(""));
				props.put(StringDecoder.decode(""), "");
				props.put(StringDecoder.decode(""),StringDecoder.decode(""));
			}
			
			props.put(StringDecoder
					.decode("") + storeProtocol + StringDecoder.decode("") , StringDecoder.decode(""));
			props.put(StringDecoder
					.decode("") + retrievalProtocol + StringDecoder.decode("") , StringDecoder.decode(""));
		}

		String overrideValue = System.getProperty(StringDecoder.decode(""));
		if (overrideValue != null && overrideValue.length() > 0) {
			props.put(StringDecoder.decode("")
					+ transport + StringDecoder.decode("") , overrideValue);
		}

		// authenticate adds a transport entry here and also makes initSession attach a
		// PasswordAuthenticator.
		if (authenticate) {
			props.put(StringDecoder.decode("")
					+ transport + StringDecoder.decode(""), StringDecoder.decode(""));
		}

		String optionValue = System
				.getProperty(StringDecoder.decode(""));
		if (optionValue != null && !optionValue.isEmpty()) {
			props.put(StringDecoder
					.decode("") + transport + StringDecoder.decode(""),
					optionValue);
		}

		initSession(props);
	}

    
    
    /**
     * Creates a new MimeMessage object given the individual fields
     * 
     * @throws VelroniaException
     */
    private static MimeMessage createMessage( String from, String to, String cc
            , String bcc ,String subject,  String body, String charsetType, boolean importance, boolean confidentiality
            , boolean noReply, String headerInfo ) throws VelroniaException {
        
        // Forwards to prepareMessage by position, with null sender and files. from becomes the
        // content, to the subject, cc the To, bcc the CC, subject the BCC, body the mailbox and
        // charsetType the urls. The three flags become html, send and bypassHeader, and headerInfo
        // becomes fromAddress.
        return prepareMessage( from, to, cc, bcc, subject, body
                , charsetType, importance, confidentiality, noReply, headerInfo, null, null);
    }

    /**
     * Returns the names of attachments in a MIME message
     * @return A list of attachment names
     * @throws VelroniaException
     */
    public static List<String> listAttachmentNames(MimeMessage mimeMessage) throws VelroniaException{
        // Lists the stored file name (MimePart subject) of every collected part that has one, in
        // collection order, duplicates included.
        List<String> list = new ArrayList<String>(5);
        if (null != mimeMessage ){
            Vector<MimePart> v = new Vector<MimePart>(20, 20);
            int num = MailUtil.collectParts( mimeMessage, v, false);
            LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + num );
            
            MimePart p = null;
            for( int i = 0 ; i < v.size() ; i ++ ){
                p = v.elementAt(i);
                LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + p.getContentType() );
                if ( null != p.getSubject() && p.getSubject().length() > 0 ){
                    list.add(p.getSubject());
                    LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + p.getSubject() );
                }
            }
        }
        return list;
    }

    /**
     * Parses the <code>bytes</code> in the raw message and returns 
     * an instance of <code>MimeMessage</code>. 
     * 
     * @return MimeMessage 
     * @throws MessagingException
     * @throws UnsupportedEncodingException
     */
    public MimeMessage parseMessage( byte[] rawBytes, String ignoreCharset, String ignoreEncoding ) throws MessagingException, UnsupportedEncodingException{
        // ignoreCharset and ignoreEncoding go to wrapInMessage as recipient and body text, so the
        // parsed message comes back wrapped in a new message addressed to ignoreCharset.
        MimeMessage mimeMessage = parseRawMessage( rawBytes );
        mimeMessage = wrapInMessage( mimeMessage, ignoreCharset, ignoreEncoding );
        return mimeMessage;
    }
    
    public javax.mail.Session getSession() {
        return session;
    }

    public void setOpened(boolean autoReconnect) {
        // Writes autoReconnect, which loadFolders reads when deciding whether to rewrite folder
        // names.
        this.autoReconnect = autoReconnect;
    }

    /**
     * @return int The number of messages in the given folder of this account
     */
    public int getMessageCount(String folderName) throws MessagingException {
        // Opens the folder read-write and returns openFolder's count, or -1; the loaded messages
        // list is not reloaded.
        return openFolder( folderName, false );
    }

    /**
     * Establishes connection to the mail store
     */
    public boolean connect( String folderName, boolean firstTime) throws VelroniaException {
        try {
            // Drops the loaded list and the cache first, so no old index points into the new
            // connection. Then it connects the store, rebuilds the folder map, and opens
            // folderName read-only only when firstTime is true. store must exist, so charset must
            // have held a store URL.
            messages = null;
            if ( null != messageCache ){
                messageCache.clear();     
            }
            store.connect();
            loadRootFolder();
            if (firstTime) {
                openFolder(folderName);
            }
            return true;
            
        } catch (AuthenticationFailedException e) {
            // Login failures get their own fixed prefix, unlike other errors.
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch (MessagingException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }
    
    
    public boolean isOpened(){
        return autoReconnect;
    }
    

    /**
     * Collects the MIME parts and attachments of <code>part</code> into <code>v</code>
     * 
     * @param part
     * @param v
     * @param includeMessage
     * @throws VelroniaException
     */
    public static void collectAttachments(Part part, Vector<MimePart> v, boolean includeMessage, String attachmentNameFilter, String textTypeFilter) throws VelroniaException{
        // Runs the six-argument collectParts with loading on, so attachment bytes are read into
        // memory. attachmentNameFilter and textTypeFilter go in as number and type, so they become
        // the part-number prefix and original name, not filters.
        collectParts( part, v, includeMessage, attachmentNameFilter, textTypeFilter, true );
    }

    /**
     * @param message
     * @param delimiter Placed between the addresses
     * 
     * @return String The sender addresses, or an empty string on failure
     */
    public String joinFromAddresses( MimeMessage message, String delimiter){
        // Puts delimiter between the From addresses; a read failure gives an empty string.
        StringBuffer buffer = new StringBuffer(512);
        try {
            Address[] addresses = message.getFrom();
            for( int i = 0 ; i < addresses.length ; i ++ ){
                if ( i == 0 ){
                    buffer.append( addresses[i].toString() );
                }else{
                    buffer.append( delimiter ).append( addresses[i].toString() );
                }
            }
            return buffer.toString();
        } catch (MessagingException e) { }
        return "";
    }
    
    
    /**
     * Retrieves the text portion of the body of the message at <code>messagePosition</code> (0 based). Unless
     * <code>isIndexing</code> is <code>true</code>, plain text is wrapped and HTML is converted to text
     * 
     * @param messagePosition
     * @return String The text of the message body
     */
    public String getMessageBody( int messagePosition, boolean isIndexing ) {
        // For indexing, getTextContent's text goes through cleanText in HTML mode and is wrapped
        // in two fixed texts. Otherwise appendBodyText decides: a known text type is wrapped at
        // 100 columns with CRLF, and anything else is converted from HTML to text. Each resulting
        // line then gets a fixed prefix and a CRLF, and the whole gets one more prefix.
        MimeMessage loadThis = (MimeMessage) fetchMessage( messagePosition, true );
        StringBuffer strBuff = new StringBuffer(4096);
        String fromHTML = null;
        boolean knownTextMessageType = false;
        
        if (isIndexing) {
            getTextContent(loadThis, strBuff);
            String extractedIndexingContent = cleanText( strBuff, true );
            return StringDecoder.decode("") + extractedIndexingContent + StringDecoder.decode("");
            
        } else {
            knownTextMessageType = MailUtil.appendBodyText( loadThis, strBuff );
            if( knownTextMessageType ){
                fromHTML = FileUtil2.wrapText2( strBuff.toString(), 100, "\r\n" );      // 100 is the column
            } else {
                try {                                                                                                              
                    fromHTML = FileUtil2.htmlToText2( strBuff.toString() );
                } catch (Exception e) {
                    LoggingFW.logError(40000, this, StringDecoder.decode("") + e.getMessage(), e );
                    fromHTML = StringDecoder.decode("");
                }
            }
            
            if ( fromHTML != null && fromHTML.length() > 0 ){
                LineNumberReader lr = new LineNumberReader(new StringReader(fromHTML));
                strBuff.setLength(0);
                try {
                    String aLine = null;
                    while( ( aLine = lr.readLine() ) != null ){
                        strBuff.append( StringDecoder.decode("") ).append( aLine ).append( "\r\n" );
                    }
                } catch (IOException e) { }
                return StringDecoder.decode("") + strBuff.toString();
            }
            return fromHTML;
        }

    }

    
    
    /**
     * Deletes the <code>ith</code> message from current folder
     * 
     * @param ith Index in the list of message currently loaded in memory
     * @param expungeNow Specifies whether the folder should be expunged as well
     * @throws VelroniaException
     */
    public void deleteMessage( int ith, boolean expungeNow ) throws VelroniaException {
        // Uses the live message so the flag reaches the folder. Only a MessagingException other
        // than MethodNotSupportedException is rethrown; everything else is logged.
        Message msg = fetchMessage( ith, false );
        
        try {
            msg.setFlag(Flags.Flag.DELETED, true);
            if ( expungeNow) {
                folder.expunge();
            }
        } catch (MethodNotSupportedException e) {
            LoggingFW.log(40000, this, e.getMessage() );
        } catch (MessagingException e) {
            LoggingFW.log(40000, this, e.getMessage() );
            throw new VelroniaException(e.getMessage());
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage() );
        }
    }
    
    /**
     * @return MimeMessage The current message
     */
    public MimeMessage getCurrentMessage() {
        return currentMessage;
    }

    /**
     * Extracts and decodes the given part (such as a file attachment) and returns it
     * as an array of bytes
     * 
     * @param bodyPart The message part to retrieve (decode) and return
     * @param fileName Name of the file (without the path)
     * @return byte[] The attachment
     * @throws VelroniaException
     */
    public static byte[] readPartBytes( Part bodyPart, String fileName ) throws VelroniaException{
        try {
            // Starts at level 0, so bodyPart itself counts as the top level: it is returned
            // through its children, or directly only when its content is a stream.
            return MailUtil.extractAttachment( bodyPart, fileName, 0 ); 
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e );
        }
    }

    /**
     * Returns the subject of the <code>messageIndex</code>
     * @param messageIndex Actual message index within account
     */
    public String getSubject2(int messageIndex) throws VelroniaException{
        // Returns the decoded Subject of the live message; an index past the end, a missing
        // subject or a read failure give an empty string.
        String retVal = null;
        
        if ( messageIndex >= messages.size() ){
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        
        try{
            retVal = fetchMessage(messageIndex, false).getSubject();
        }catch( MessagingException e){
            LoggingFW.log(10000, this , StringDecoder.decode("") + messageIndex + StringDecoder.decode("") + e.getMessage() );
            retVal = "";
        }
        if ( null == retVal ){
            retVal = "";
        }
        return retVal;
    }

    /**
     * Extracts the body of the message and appends it to <code>strBuff</code>
     * 
     * @param message
     * @param strBuff StringBuffer to which the output (e.g. the contents of the mail, if there is one) is appended
     * @return boolean Flag that indicates whether a known text based message type was encountered. If
     * <code>false</code> is returned, then the caller of this method should strip the HTML and 
     * add line breaks etc. 
     */
    public static boolean appendBodyText( javax.mail.internet.MimeMessage message, StringBuffer strBuff ){
        
        // Appends the text of every part whose lower-cased type contains a fixed marker. If
        // nothing was appended it falls back to extractTextPlain and returns false, telling the
        // caller to treat the text as HTML. A read error appends its message, which counts as
        // text, so true is returned then.
        if (null == message) {
            return false;
        }
        
        boolean knownMsgType = true;
        int origSize = strBuff.length();

        Vector<MimePart> v = new Vector<MimePart>( 20, 20);
        MimePart part = null;
        try {
            MailUtil.collectParts( message, v, false);
            for( int i = 0 ; i < v.size() ; i ++ ){
                part = v.elementAt(i);
                String contentType = part.getContentType();
                contentType = contentType.toLowerCase();
                if ( contentType.indexOf("") >= 0) {
                    strBuff.append( part.getText() );
                    knownMsgType = true;
                }
            }
        } catch (VelroniaException e) {
            LoggingFW.logError(30000, "", e.getMessage(), e );
            strBuff.append( e.getMessage() );
        }

        // If text was not extracted from the MIME parts
        if ( strBuff.length() == origSize) {                            
            MailUtil.extractTextPlain( (Message) message, strBuff );
            knownMsgType = false;
        }
        return knownMsgType;
    }
    

    /**
     * @param sampleMessage
     * @return String The raw message, decoded with its charset where one is given
     */
    public static String messageToString(MimeMessage sampleMessage) {
        
        // The decoding charset comes from decodeHeader on the Content-Type. When that gives
        // nothing, or new String rejects the name, the platform default charset is used.
        ByteArrayOutputStream byteArrOS = new ByteArrayOutputStream( 2048 );
        try {
            sampleMessage.writeTo( byteArrOS );
            byte[] bytes = byteArrOS.toByteArray();
            try {
                String encdng = MailUtil.decodeHeader( sampleMessage.getContentType() );
                if ( null != encdng && encdng.trim().length() > 0 ){
                    return new String(bytes, encdng );
                }
                LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + sampleMessage.getContentType());
                return new String( bytes );
            } catch (Exception e) {
                LoggingFW.log(30000, "" 
                        , StringDecoder.decode("") + sampleMessage.getEncoding() + StringDecoder.decode("") + sampleMessage.getContentType() );
                return new String( bytes );
            }
        } catch (MessagingException e) {
            LoggingFW.log(30000, "" , e.getMessage() );
        } catch (IOException e) {
            LoggingFW.log(30000, "" , e.getMessage() );
        }
        return "";
    }

    /**
     * Builds a new message based on the given parameters and adds the 
     * <code>attachments</code>, if any
     * 
     * @param sender
     * @param to
     * @param cc
     * @param subject
     * @param content
     * @param addSignatrue
     * @param attachments
     * @return Message
     */
    public MimeMessage composeMessage( String sender, String to, String cc, String subject,String content
            , boolean addSignatrue, List<?> attachments ) throws VelroniaException{
        
        // buildMessage passes these to createMessage by position: sender becomes the To, to the
        // CC, cc the BCC, subject the subject and content the body.
        MimeMessage mimeMessage = buildMessage( sender, to, cc, subject, content );
        if( null == mimeMessage ){
            return null;
        }
        
        // addSignatrue rewrites the body: with contentSubtype set (setFolderName writes it), the
        // content type is a fixed prefix plus contentSubtype; otherwise the body is set as text
        // with a fixed subtype.
        if( addSignatrue ){   
            try {
                if( null != contentSubtype ){
                    mimeMessage.setContent(content, StringDecoder.decode("") + contentSubtype );
                }else{
                    mimeMessage.setText( content , "", StringDecoder.decode(""));
                }
            } catch ( MessagingException e) {
                LoggingFW.logError(40000, this, e.getMessage(), e );
            }
        }
        
        if (null != attachments) {
            try {
                // addSignatrue also goes on as appendMode, which setContentWithAttachments uses as
                // its html flag.
                addAttachments(mimeMessage, content, attachments, addSignatrue, false );
            } catch (MessagingException e) {
                throw new VelroniaException( e.getMessage(), e);
            }
        }
        
        return mimeMessage;
    }
    
    /**
     * Forwards the given raw message to <code>dest</code>, or to its own recipients
     * if no destination is given
     * 
     * @param messageNumberStr The raw message
     * @param dest
     * @return Message
     */
    public MimeMessage forwardMessage( String messageNumberStr, String dest ) throws VelroniaException {
        
        try{
        // Re-parses the raw text and copies its content, one fixed header, From (or a fixed
        // address when there is none) and subject into a new message. That message goes to dest
        // or, with no dest, to the original To and CC, and dest then becomes the first of those
        // for the fallback below.
        MimeMessage original = createMessage(messageNumberStr);
        
        MimeMessage copy = new MimeMessage( this.session );
        copy.setContent( original.getContent(), original.getContentType() );

        String[] header = original.getHeader( "" );
        if( null != header && header.length > 0 ){
            copy.setHeader( "" , header[0] );
        }

        if( null != original.getFrom() && original.getFrom().length > 0 ){
            copy.setFrom( original.getFrom()[0] );
        }else{
            copy.setFrom( new InternetAddress( StringDecoder.decode(""), false ));
        }

        String subject_str = "";
        String subject = original.getSubject();
        if( subject == null ){
            subject = "";
        }
        subject_str += subject;
        copy.setSubject( subject_str );

        // Destination
        if( null != dest && dest.length() != 0){
            copy.setRecipients( javax.mail.Message.RecipientType.TO, dest );
        }else{
            copy.setRecipients( javax.mail.Message.RecipientType.TO, original.getRecipients(javax.mail.Message.RecipientType.TO) );
            copy.setRecipients( javax.mail.Message.RecipientType.CC, original.getRecipients(javax.mail.Message.RecipientType.CC) );
            if( null != original.getRecipients(javax.mail.Message.RecipientType.TO) 
                    && original.getRecipients(javax.mail.Message.RecipientType.TO).length > 0 ){
                dest = original.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString();
                
            } else if( null != original.getRecipients(javax.mail.Message.RecipientType.CC) 
                    && original.getRecipients(javax.mail.Message.RecipientType.CC).length > 0 ){
                dest = original.getRecipients(javax.mail.Message.RecipientType.CC)[0].toString();
            }
        }
        
        if ( bypassHeader ) {
            copy.addHeader( "", generateId() );
        }
        
        try {
            sendToRecipients( (Message) copy );
        } catch (VelroniaException error) {
            // Only an error whose message contains a fixed text goes to the raw SMTP fallback;
            // others are thrown, then wrapped again with a prefix by the catch below.
            if ( error.getMessage() != null && error.getMessage().indexOf( StringDecoder.decode("")) < 0 ) {
                throw error;
            }
            
            // Deliver the raw text directly over SMTP
            SmtpTransport smtpClient = new SmtpTransport();
            String content = messageNumberStr;
            if ( bypassHeader ) {
                content = StringDecoder.decode("") + generateId() + "\r\n" + messageNumberStr.trim();
            }
            // The fallback sends the original raw text, not the copy, from the copy's first From
            // address.
            String from = ((InternetAddress) copy.getFrom()[0]).getAddress();
            MailMessage mailMessage = new MailMessage( content.getBytes() );
            smtpClient.sendToDomain( mailMessage, dest, from );
        }
        
        return copy;
        
        } catch ( IOException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch ( VelroniaException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch ( javax.mail.MessagingException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        }
    }

    /**
     * @param file The file holding the message
     */
    public static MimeMessage loadMessage(File file) throws IOException, javax.mail.MessagingException {
        MimeMessage retVal = null;
        // A missing file throws FileNotFoundException with no message.
        if ( file.exists() ){
            InputStream inStrm = new FileInputStream( file );
            retVal = MailUtil.parseMessage( inStrm );
            inStrm.close();
            return retVal;
        }else{
            throw new FileNotFoundException();
        }
    }

    /**
     * Checks if the message is valid, and if so, sends it through the account
     * described by its header
     * 
     * @param mailMessage
     * @throws VelroniaException
     */
    public static void importMessage( MailMessage mailMessage ) throws VelroniaException{
        // Sends a message through the account its headers describe. The server label gets the port
        // appended when it is not 25, and a MailUtil is built from it. One fixed header is removed
        // first, and recipients come from a fixed header when present, else from the message
        // itself.
        HeaderInfo headerInfo = new HeaderInfo( mailMessage );
        if ( ! headerInfo.isValid() ) {
            throw new VelroniaException(StringDecoder.decode(""));
        }
        // Create the labelToUse
        boolean probablyUsingLabel = ( null != headerInfo.getLabel() && headerInfo.getLabel().trim().length() > 0 );
        String labelToUse = headerInfo.getServer();
        if( headerInfo.getPort() != 25 ){
            labelToUse += StringDecoder.decode("") + headerInfo.getPort();
        }

        // By position these are host, user, password, auth, closed and debug; auth is true only
        // when the header gives a non-blank label.
        MailUtil hd = new MailUtil( labelToUse, headerInfo.getLabel(), headerInfo.getAccount(), probablyUsingLabel, headerInfo.isReadOnly(), headerInfo.isHidden() );       
        // Removed before the data is parsed below, so the parsed message lacks this header too.
        mailMessage.removeHeader( "" );
        
        boolean sentOK = false;
        InternetAddress[] rcpnts = null;
        String logInfo = null;
        try {
            Message msg = hd.parseRawMessage( mailMessage.getData() );
            if (null == msg ) {
                throw new VelroniaException(StringDecoder.decode(""));
            }
            
            String from;
            String subject;
            try {
                from = ( null != msg.getFrom() && msg.getFrom().length > 0 ) 
                        ? msg.getFrom()[0].toString() 
                                : StringDecoder.decode("");
                subject = msg.getSubject();
                String[] rcptStr = msg.getHeader("");
                if ( null != rcptStr ){
                    rcpnts = new InternetAddress[ rcptStr.length ];
                    for( int i = 0 ; i < rcptStr.length ; i ++ ){
                        rcpnts[i] = new InternetAddress( rcptStr[i] );
                    }
                }
            } catch (javax.mail.MessagingException e1) {
                from = StringDecoder.decode("");
                subject = StringDecoder.decode("");
            }
            logInfo = labelToUse + StringDecoder.decode("") + from + StringDecoder.decode("") + subject;
            
            try {
	            if ( null == rcpnts ) {
	                // No recipient information stored in header
	                hd.sendToRecipients( msg); 
	            } else {
	                hd.send( msg, rcpnts );
	            }
	        } catch (VelroniaException e) {
	            logInfo += StringDecoder.decode("") + e.getMessage();
	            throw e;
	        }
            sentOK = true;
        } finally {
            // The finally logs success or failure with account, sender and subject, adding the
            // send error on failure.
            if (sentOK) {
                LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + logInfo );
            } else {
                LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + logInfo );                
            }
        }
    }
    
    /**
     * Returns the other recipients for the specified message
     * 
     * @param ith Message position
     * @return To, cc (except the sender)
     * @throws VelroniaException
     */
    public String getOtherRecipients( int ith ) throws VelroniaException {
        // Skips recipients equal to the first From address and any whose text contains
        // fromAddress; the rest are joined with a fixed separator.
        String retVal = "";
        
        if ( ith >= messages.size() ){
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }

        try{
            InternetAddress sender = getSender2(ith);
            Message msg = fetchMessage(ith, false);
            Address[] allRecipients = msg.getAllRecipients();
            for ( int i = 0 ; allRecipients != null && i < allRecipients.length ; i ++ ) {
                if ( !allRecipients[i].equals(sender) ) {
                    // Skip recipients matching the exclude filter
                    if ( null == fromAddress || allRecipients[i].toString().indexOf(fromAddress) < 0 ) {
                        if ( retVal.length() > 0 ) {
                            retVal += StringDecoder.decode("") ;
                        }
                        retVal += allRecipients[i].toString();
                    }
                }
            }
        }catch( javax.mail.MessagingException e){
            throw new VelroniaException( e.getMessage() );
        }
        return retVal;
    }
    
    /**
     * @param folderName
     * @return The folder registered under <code>folderName</code>
     */
    public Folder getFolder(String folderName) {
        return folders.get( folderName );
    }
    
    /**
     * Sets the name of the currently active folder, for use by this account
     * @param folderName
     */
    public void setCurrentFolderName(String folderName) {
        // Writes the display name that createMessage and wrapInMessage put on the From address.
        currentFolderName = folderName;
    }
    
    /**
     * Processes the list of messages that are to be copied or moved
     * @param argMessages
     * @param argTargetFolderName
     * @param argDelete
     * @throws VelroniaException
     */
    public boolean processMessages( List<Integer> argMessages, String argTargetFolderName, boolean argDelete ) throws VelroniaException {
        // Gathers the live messages for the given list indexes and copies them. argDelete goes to
        // copyMessages as force, so it creates a missing target folder and deletes nothing.
        Message ithMessage[] = new Message[argMessages.size()];
        
        for ( int i = 0 ; i < argMessages.size() ; i ++ ) {
            ithMessage[i] = fetchMessage( argMessages.get(i).intValue(), false);
        }
        return copyMessages( ithMessage, argTargetFolderName, argDelete );
    }
    
    public boolean isChanged() {
        return changed;
    }
    
    public boolean isConnected2() {
        // Any exception from store.isConnected, including a missing store, falls back to whether
        // the current folder is open.
        try {
            return store.isConnected();
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
            
            if( null == folder ){
                return false;
            }
            return folder.isOpen();
        }
    }

    public void setExcludeFilter(String aFilter) {
        // Sets fromAddress, which is both the From address of composed messages and the filter
        // used by getOtherRecipients.
        fromAddress = aFilter;
    }

    /**
     * messageIndex is 0-based into messages. With dontModify and a cache, a MimeMessage copy is
     * stored per index and returned on later calls, so changes to it never reach the folder. A
     * failed copy is logged and the live message returned, as it is without a cache or with
     * dontModify false.
     */
    public Message fetchMessage( int messageIndex, boolean dontModify ){
        
        if (dontModify && null != messageCache ){
            MimeMessage msg = messageCache.get( messageIndex );
            if ( null != msg ) {
                return msg;
            }
            try {
                // Cache a copy of the message
                msg = new MimeMessage((MimeMessage) messages.get( messageIndex ).getMessage() );
                messageCache.put(messageIndex, msg );
                
                return msg;
            } catch ( javax.mail.MessagingException e) {
                LoggingFW.log(40000, this , StringDecoder.decode("") + formatException(e) );
            } 
        }
        
        return messages.get( messageIndex ).getMessage();
    }
    

	protected boolean optionFlag;


	/**
	 * Collects the text of a message. If an HTML part is found, it is appended
	 * as is and false is returned; otherwise the plain text is appended line by
	 * line and true is returned.
	 *
	 * @return false if an HTML part was appended, true otherwise
	 */
	public static boolean getTextContent(final MimeMessage mm, final StringBuffer emsg) {
		String textContent = "";
		try {
			final Vector<MimePart> v = new Vector<>(20, 20);
			collectParts(mm, v, false);
			for (int i = 0; i < v.size(); i++) {
				final MimePart p = v.elementAt(i);
				// text/plain parts overwrite each other, so the last one seen before any HTML part
				// is the one used.
				if (p.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					textContent = p.getText();
				}
				if (p.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					// html part found: return it as is
					emsg.append(p.getText());
					return false;
				}
			}
		} catch (final VelroniaException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
			emsg.append(e.getMessage());
		}

		// Read the text line by line so that every line gets the same terminator
		final LineNumberReader lnr = new LineNumberReader(new StringReader(textContent));
		String s = null;
		while (true) {
			try {
				if ((s = lnr.readLine()) == null) {
					return true;
				}
				emsg.append(s).append(StringDecoder.decode(""));
			} catch (final IOException e) {
				LoggingFW.log(40000, "JavaMailWrapper", e.getMessage());
			}
		}
	}

	public static int listParts(final Message m, final Vector<MimePart> v) throws VelroniaException {
		// Passes true as dropHTMl, which collectParts hands down as loadAttachments, so attachment
		// bytes are read into memory.
		return collectParts(m, v, true);
	}

	public boolean copyMessage(final int msgNo, final String folderName, final boolean expunge)
			throws VelroniaException {
		// expunge goes to copyMessages as its force flag, so it creates a missing target folder;
		// nothing is expunged.
		final Message m = fetchMessage(msgNo, false);
		return copyMessages(new Message[] { m }, folderName, expunge);
	}

	/**
	 * Parses the plain address from a string, appropriate for SMTP sessions.
	 *
	 * @param s the string to parse
	 * @return the parsed address, or an empty string
	 */
	public static String parseAddress(final String s) {
		// Returns the bare address without display name; null, empty or unparseable text gives an
		// empty string.
		if (s != null && s.isEmpty() == false) {
			try {
				final InternetAddress t = new InternetAddress(s);
				return t.getAddress();
			} catch (final AddressException e) {
				LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode(""))
						.append(s).toString());
				return "";
			}
		} else {
			return "";
		}
	}

	public MimeMessage buildMessage(final String fromAddress, final String toAddress, final String messageText)
			throws MessagingException, UnsupportedEncodingException {
		// Parses messageText with this session and wraps it by position: fromAddress becomes
		// wrapInMessage's recipient and toAddress its body text.
		return wrapInMessage(createMessage(messageText), fromAddress, toAddress);
	}

	/**
	 * Instantiates MailUtil
	 *
	 * @param protocol  the protocol, e.g. imap, imaps or pop3
	 * @param hosString the server as host[:port]
	 * @param uName     username
	 * @param passwd    password
	 * @param floder    the folder to select
	 * @param encoding  the encoding
	 */
	public MailUtil(final String protocol, String hosString, String uName, String passwd,
			final String label, final String floder, final String fromAdd, final String verify, final String encoding,
			final boolean bool) {
		// Fills a MailAccount from the arguments and builds the store URL in charset from
		// protocol, the URL-encoded user and password, and the host without its port. config gets
		// the port from the host string or the protocol default, while pop3Port, used in the
		// properties, is worked out separately below.
		pop3Port = 110;
		currentMessage = null;
		contentSubtype = null;
		bypassHeader = true;
		folderName = null;
		optionFlag = false;
		host = null;
		password = null;
		port = 25;
		username = null;
		charset = null;
		folders = new Hashtable<>();
		autoReconnect = true;

		config = new MailAccount();
		config.setVerbose(bool);
		config.setEmailAddress(fromAdd);
		config.setFolderName(floder);
		config.setHost(FileUtil2.substringBefore(':', hosString));
		if (protocol != null && (protocol.equalsIgnoreCase("imaps") || protocol.equalsIgnoreCase(""))) {
			config.setAuthMode(2);
		} else {
			config.setAuthMode(1);
		}
		// Example: 'srv:993' gives port 993, while 'srv' alone gives 0, which the protocol default
		// then replaces: imap 143, imaps 993, pop3 110, and 995 for one more protocol name.
		int port = FileUtil2.parseIntOrDefault(FileUtil2.substringAfter(':', hosString), 0);
		if (port == 0) {
			// default port of each protocol
			if (protocol.equalsIgnoreCase("imap")) {
				port = 143;
			}
			if (protocol.equalsIgnoreCase("imaps")) {
				port = 993;
			}
			if (protocol.equalsIgnoreCase("pop3")) {
				port = 110;
			}
			if (protocol.equalsIgnoreCase("")) {
				port = 995;
			}
		}
		config.setPort(port);
		config.setProtocol(protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("imaps") ? 'I' : 'P');
		config.setPassword(passwd);
		config.setUserName(uName);
		config.setDisplayName(FileUtil2.substringBefore(':', label));
		// The timeout is set from the host's port number, or 25 when none is given.
		config.setTimeout(FileUtil2.parseIntOrDefault(FileUtil2.substringAfter(':', hosString), 25));
		if (bool) {
			config.setPassword(passwd);
			config.setUserName(uName);
		}

		try {
			// Encoding keeps characters such as '@' and ':' in the credentials from splitting the
			// store URL; the encoded forms are also what username and password keep.
			passwd = URLEncoder.encode(passwd, "UTF-8");
			uName = URLEncoder.encode(uName, "UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			// keep the values as given
		}
		if (protocol.equals("") || protocol.equals("imaps")) {
			changed = true;
		}
		if (protocol.toLowerCase().startsWith("pop3")) {
			// changed, which is true for imaps, picks the defaults: 995 or 110 for pop3, 993 or
			// 143 otherwise; an explicit ':port' below overrides either.
			pop3Port = changed ? 995 : 110;

		} else {
			pop3Port = changed ? 993 : 143;
		}
		final int i = hosString.indexOf(':');
		if (i > 0) {
			try {
				pop3Port = Integer.parseInt(hosString.substring(i + 1));
			} catch (final NumberFormatException nfe) {
				LoggingFW.log(40000, this,
						new StringBuilder(StringDecoder.decode("")).append(protocol)
								.append(StringDecoder.decode("")).toString());
			}
			hosString = hosString.substring(0, i);
		}
		charset = new StringBuilder(String.valueOf(protocol)).append(StringDecoder.decode("")).append(uName)
				.append(StringDecoder.decode("")).append(passwd).append(StringDecoder.decode(""))
				.append(hosString).toString();
		this.label = verify;
		// host is set to label, so the host split off above reaches only the store URL.
		this.host = label;
		this.username = uName;
		this.password = passwd;

		currentFolderName = floder;
		authenticate = bool;
		fromAddress = fromAdd;
		this.encoding = encoding;
		configureProperties();
	}

	/**
	 * The way the packet is handled depends on the X-SMDestinationServer message
	 * header.
	 *
	 * @param destinationSpec the destination spec
	 * @param emailPacket     the mail packet
	 * @param from            the from
	 * @param to              the to
	 * @param user            the user
	 * @param password        the password
	 */
	public static boolean saveMessage(String destinationSpec, final MailMessage emailPacket, final String from,
			final String to, final String user, final String password) throws VelroniaException {
		// With a non-empty user and a non-null password a ConfiguredSmtpClient is used, taking
		// user as local name and password as relay host; otherwise a plain SmtpTransport is used.
		SmtpTransport client;
		if (user != null && !user.isEmpty() && password != null) {
			final ConfiguredSmtpClient ccd = new ConfiguredSmtpClient();
			ccd.setLocalName(user);
			ccd.setRelayHost(password);
			client = ccd;

		} else {
			client = new SmtpTransport();
		}
		final String emailText = emailPacket.getHeaderText();
		if (emailText != null && emailText.length() > 0) {
			String destination = null;
			try {
				// X-SMDestinationServer overrides destinationSpec when it is host:port with an
				// enabled first token and a small-integer second, or when it is an IP address. The
				// header is removed from the packet whenever present, valid or not.
				final InternetHeaders header = new InternetHeaders(FileUtil2.stringToStream(emailText));
				destination = header.getHeader("X-SMDestinationServer", null);
				if (destination != null && destination.indexOf(':') > 0) {
					final Tokenizer t = new Tokenizer(destination, StringDecoder.decode(""));
					if (FileUtil2.isEnabled(t.getToken(0)) && FileUtil2.isSmallInteger(t.getToken(1))) {
						destinationSpec = destination;
					}
				} else if (FileUtil2.isIpAddress(destination, true)) {
					destinationSpec = destination;
				}
				if (destination != null) {
					// the routing header is not passed on
					emailPacket.removeHeader("X-SMDestinationServer");
				}
			} catch (final MessagingException e) {
				// headers not readable: keep the given destination
			}
		}
		// With no destination, MailRouter picks a route from sender and recipient; if it finds
		// none, sendToDomain is used.
		if (destinationSpec == null || destinationSpec.trim().length() == 0) {
			destinationSpec = MailRouter.getInstance().findRoute(from, to);
		}
		if (destinationSpec != null && destinationSpec.trim().length() != 0) {
			client.sendWithRetries(destinationSpec, emailPacket, from, to, true);

		} else {
			client.sendToDomain(emailPacket, from, to);
		}
		return true;
	}

	/**
	 * returns 1: Ok; 2:Authentication; 3:Messaging; 4:Unknown Error
	 *
	 * @param serverName the server name
	 * @param port       the port
	 * @param username   the username
	 * @param password   the password
	 * @param authtype   the auth type
	 * @param sb         receives the error message
	 * @return the int indicating error code
	 */
	public static int checkConnection(final String serverName, final int port, final String username,
			final String password, final int authtype, final StringBuffer sb) {
		// Only connects a transport with explicit server, port and credentials; authtype 1 adds
		// one property and 2 picks the other transport name. The transport is closed in finally on
		// every path.
		Transport transport = null;
		try {
			final Properties jp = new Properties();
			jp.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (authtype == 1) {
				jp.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			final Session session = Session.getInstance(jp, null);
			transport = authtype == 2 ? session.getTransport("")
					: session.getTransport("");
			transport.connect(serverName, port, username, password);
			return 1;

		} catch (final AuthenticationFailedException afe) {
			sb.append(afe.getMessage() == null ? StringDecoder.decode("") : afe.getMessage());
			return 2;

		} catch (final MessagingException me) {
			sb.append(formatException(me));
			return 3;

		} catch (final Exception e) {
			sb.append(e.getMessage());
			return 4;

		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (final MessagingException ex) {
					// Don't care
				}
			}
		}

	}

	public static boolean saveRawMessage(final MailMessage emailPacket, final String user, final String password)
			throws VelroniaException {
		// By position, user becomes saveMessage's from and password its to; no destination or SMTP
		// login is passed.
		return saveMessage(null, emailPacket, user, password, null, null);
	}

	/**
	 * Joins recipients of the type with a fixed separator. On a read failure the values of a fixed
	 * header are joined instead, each followed by the separator, so that form ends with one.
	 */
	public String getRecipients2(final int msgNo, final Message.RecipientType type) {
		final StringBuffer sb = new StringBuffer(128);

		if (msgNo >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}

		try {
			final Message message = fetchMessage(msgNo, false);
			final Address[] a = message.getRecipients(type);
			if (a == null) {
				return "";
			}
			for (int i = 0; i < a.length; i++) {
				if (i > 0) {
					sb.append(StringDecoder.decode(""));
				}
				sb.append(a[i].toString());
			}
		} catch (final MessagingException e) {
			try {
				final Message message = fetchMessage(msgNo, false);
				final String[] h = message.getHeader("");
				if (h == null) {
					return "";
				}
				final StringBuffer sb2 = new StringBuffer(100);
				for (int i = 0; i < h.length; i++) {
					sb2.append(h[i]);
					sb2.append(StringDecoder.decode(""));
				}
				return sb2.toString();
			} catch (final MessagingException e1) {
				return "";
			}
		}
		return sb.toString();
	}

	public static String extractAddress(final String s) {
		// s must not be null, since its length is read first; unparseable text is logged and gives
		// an empty string.
		if (s.length() == 0) {
			return "";
		} else {
			try {
				final InternetAddress d = new InternetAddress(s);
				/* getAddress() should get rid of the "nickname" in s */
				return d.getAddress();
			} catch (final AddressException e) {
				LoggingFW.log(30000, "JavaMailWrapper",
						new StringBuilder(String.valueOf(s)).append(StringDecoder.decode("")).toString());
				return "";
			}
		}
	}

	public void setFolderName(final String folderName) {
		// Despite the name, sets contentSubtype, which composeMessage uses to build the body's
		// content type.
		contentSubtype = folderName;
	}

	/**
	 * Needs config.isLoginReady. It composes a test message to a sender read from a system
	 * property, with fixed subject and body, and hands the bytes to saveMessage with host,
	 * credentials and fromAddress; failures become false, with the message added to errors.
	 */
	protected boolean sendMessage(final List<String> errors) throws InvalidInputException {
		if (!config.isLoginReady()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			final String sender = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			final MimeMessage message = composeMessage(sender, "", "",
					StringDecoder.decode(""), StringDecoder.decode(""), false, null);
			final byte data[] = toBytes(message);
			final MailMessage mp = new MailMessage(data);

			String host2;
			// Port 25 and ports below 1 keep the bare host; any other port is joined with a fixed
			// separator.
			if (port != 25 && port > 0) {
				host2 = new StringBuilder(String.valueOf(host)).append(StringDecoder.decode("")).append(port).toString();
			} else {
				host2 = host;
			}
			saveMessage(host2, mp, sender, fromAddress, username, password);
			return true;
		} catch (final VelroniaException e) {
			if (errors != null) {
				errors.add(e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Gets all parts of a message and adds them to the Vector.
	 *
	 * @param m        the message to be parsed
	 * @param v        the vector to put the parts in
	 * @param dropHTMl passed on to each part
	 * @return the number of parts in the vector, or -1 if the parts could not be
	 *         read
	 */
	public static int collectParts(final Message m, final Vector<MimePart> v, boolean dropHTMl)
			throws VelroniaException {
		// Entry point for walking a whole message. Each body part of a multipart is walked with a
		// number from 1 and the multipart's header value as type, and a part that fails becomes a
		// placeholder record. Other content is walked as one part. Returns the vector size,
		// counting entries the caller already had, or -1 when the part count cannot be read.
		if (v == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		int i = 1;

		try {
			boolean foundAtTTachement = false;
			Object content;
			try {
				content = m.getContent();
			} catch (final IOException ioe) {
				LoggingFW.log(10000, "JavaMailWrapper",
						new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage())
								.toString());
				// When getContent throws IOException, the transfer encoding is cleared and the
				// Content-Type cut at a fixed marker before reading again; every record in v, the
				// caller's earlier ones included, is then marked as an attachment.
				m.setHeader("Content-Transfer-Encoding", "");
				final String bt = m.getContentType();
				if (bt != null && bt.indexOf(StringDecoder.decode("")) > 0) {
					m.setHeader("Content-Type", bt.substring(0, bt.indexOf(StringDecoder.decode(""))));
				}
				foundAtTTachement = true;
				content = m.getContent();
			}

			if (content instanceof Multipart) {
				final Multipart mp = (Multipart) content;

				final boolean alternative = mp.getContentType().toLowerCase()
						.indexOf(StringDecoder.decode("")) >= 0;

				final String enc = extractHeaderValue(mp.getContentType());
				try {
					for (int k = 0; k < mp.getCount(); k++) {
						try {
							final BodyPart bp = mp.getBodyPart(k);
							collectParts(bp, v, alternative, appendNumber("", i++), enc, dropHTMl);
						} catch (final VelroniaException pe) {
							LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(
									StringDecoder.decode(""))
											.append(pe.getMessage()).toString());
							// keep a placeholder part for the unreadable one
							final MimePart mc = new MimePart(MimePart.KIND_HTML, "", "", null);
							mc.setContentType("application/octet-stream");
							mc.setSubject("TRICKY_FILE_NAME.BAD");
							mc.setOriginalName(enc);
							mc.setHeaders(StringDecoder.decode(""));
							v.add(mc);
						}
					}
				} catch (final MessagingException me) {
					LoggingFW.log(10000, "JavaMailWrapper",
							new StringBuilder(StringDecoder.decode("")).append(mp.getContentType())
									.append(StringDecoder.decode("")).append(me.getMessage()).toString());
					return -1;
				}
			} else {
				// A message that is not multipart is walked as its own single part, numbered '1'.
				collectParts(m, v, false, appendNumber("", i++), "", dropHTMl);
			}
			if (foundAtTTachement) {
				for (final Iterator<MimePart> it = v.iterator(); it.hasNext();) {
					final MimePart mp = it.next();
					mp.setAttachment(true);
				}
			}
		} catch (final IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);

		} catch (final MessagingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
		return v.size();
	}

	protected String replyTo;

	public void setFrom(String address) {
		fromAddress = address;
	}

	/** The display name of the From address. */
	public void setSenderName(String name) {
		currentFolderName = name;
	}

	/**
	 * Read by createMessage when it sets Reply-To, where it is parsed leniently.
	 */
	public void setReplyTo(String address) {
		replyTo = address;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setServer(String server) {
		// Changes host, which configureProperties reads; a session built earlier keeps the old
		// value.
		host = server;
	}

	/**
	 * Returns the decoded subject of the message, or null when it has none.
	 */
	public static String getOriginalSubject(MimeMessage message) {
		try {
			// getSubject decodes encoded words, so the result is display text.
			return message.getSubject();
		} catch (MessagingException e) {
			LoggingFW.log(30000, LOG_SOURCE, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the second mail server (MX) host of the address's domain, or null
	 * when the domain lists fewer than two.
	 */
	public static String getSecondaryHost(String address) {
		// Returns the first record host that differs, ignoring case, from the first record's host,
		// so repeated entries for the first host are skipped. The order is what DnsResolver
		// returns; nothing is sorted here.
		String first = null;
		for (DnsRecord record : DnsResolver.resolveRecords(null, getDomain(address))) {
			if (first == null) {
				first = record.getHost();
			} else if (!first.equalsIgnoreCase(record.getHost())) {
				return record.getHost();
			}
		}
		return null;
	}

	/**
	 * Asks the SMTP server at host:port whether it takes mail from sender to
	 * address, trying up to retries more times when the check can't be made.
	 * 
	 * @return 1 if the server accepts the address, 2 if it refuses it, 0 if
	 *         the check could not be made (errMsg then says why)
	 */
	public static int validateAddress(String host, int port, String address, String sender, int retries,
			StringBuffer errMsg) {
		// Tries at most retries + 1 times, each on a new connection. A refused greeting or MAIL
		// FROM, or an exception, adds text to errMsg and moves to the next try, while any RCPT
		// answer ends at once. Example: retries 2 allows three attempts, and errMsg keeps the text
		// of all failed ones.
		for (int attempt = 0; attempt <= retries; attempt++) {
			SmtpTransport client = new SmtpTransport();
			try {
				client.connect(host, port);
				if (!client.ehlo() && !client.checkLocalHostEhlo()) {
					errMsg.append(client.getLastReply());
				} else if (!client.isMailFromAccepted(sender)) {
					errMsg.append(client.getLastReply());
				} else {
					int code = client.isRcptOk(address) ? 1 : 2;
					// QUIT is sent only once a RCPT answer came back; the finally block
					// disconnects after every attempt.
					client.sendQuit();
					return code;
				}
			} catch (Exception e) {
				errMsg.append(e.getMessage());
			} finally {
				try {
					client.disconnect();
				} catch (IOException e) {
					// already closed
				}
			}
		}
		return 0;
	}

	/** The text form of cleanText(StringBuffer, boolean), for text with no HTML. */
	public static String cleanText(String text) {
		return cleanText(new StringBuffer(text), false);
	}

	/** Opens the folder and loads its last count messages with their envelopes; returns how many were loaded. */
	public int fetchMessages(String folderName, int count, boolean readOnly) throws MessagingException {
		// Example: 120 messages and count 20 load messages 101 to 120, and a count above the total
		// starts from 1. An empty or unknown folder gives 0 without loading anything.
		int total = openFolder(folderName, readOnly);
		if (total <= 0) {
			return 0;
		}
		int loaded = loadMessages(Math.max(1, total - count + 1), total);
		fetchEnvelopes();
		return loaded;
	}

	/** The number of messages in the folder, at most max; -1 when it can't be read. */
	public int getMessageCount(String folderName, int max) {
		try {
			// openFolder's -1 passes through min unchanged, and an exception also gives -1 with
			// lastError set.
			return Math.min(getMessageCount(folderName), max);
		} catch (MessagingException e) {
			lastError = e.getMessage();
			return -1;
		}
	}

	/** Trims a name and folds its inner white space to one blank; an address is lower-cased too. */
	public static String normalizeName(String name, boolean isEmail) {
		if (name == null) {
			return null;
		}
		// toLowerCase uses the default locale.
		String normalized = FileUtil2.collapseWhitespace(name, false, false);
		return isEmail ? normalized.toLowerCase() : normalized;
	}

	/** Composes an unsent message (HTML body or text) with the sender's display name and reply-to address. */
	public static MimeMessage buildMessage(String htmlBody, String subject, String cc, String bcc, String replyTo,
			String from, String displayFrom, boolean isHtml, boolean inlineImages, boolean generatePlainTextVersion,
			String text, String to, List<?> attachments) throws VelroniaException, MessagingException, IOException {
		// prepareMessage runs with send false, so nothing is sent and a blank from is accepted.
		// From and Reply-To are then set again here, From with displayFrom as its personal name
		// and Reply-To parsed strictly, replacing what prepareMessage set.
		MimeMessage m = prepareMessage(isHtml ? htmlBody : text, subject, to, cc, bcc, null, null, isHtml, false, false,
				from, null, attachments);
		if (from != null && !from.isEmpty()) {
			m.setFrom(new InternetAddress(from, displayFrom));
		}
		if (replyTo != null && !replyTo.isEmpty()) {
			m.setReplyTo(InternetAddress.parse(replyTo));
		}
		return m;
	}
}
