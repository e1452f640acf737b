package com.velronia.mail.test;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.search.HeaderTokenizer;
import com.velronia.search.TextToken;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

/**
 * <p>
 * The class provides wrapper for JavaMail to facilitate reading and sending of
 * e-mail messages.
 * 
 */
public class HeaderDecoder implements ConnectionTester, MailHeaders {

	protected boolean closed = false;

	protected String username, password;
	protected String host;
	protected int port;
	protected int pop3Port;
	protected String folderName;
	protected String charset;
	protected String contentSubtype;
	protected boolean debug = false;
	protected boolean authenticate;
	protected String errorMessage;
	protected String description;

	protected Session session;
	protected Hashtable<Integer, MimeMessage> messageCache;
	protected Hashtable<String, Folder> folderCache;

	protected List<MessagePart> messages;
	protected MimeMessage currentMessage;
	protected ConnectionSettings config;
	protected Store store;
	protected boolean authenticated;

	protected boolean autoReconnect;

	protected boolean changed = false;

	protected boolean bypassHeader;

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
					 errorMessage = messageToString( (MimeMessage)mimeMessage );
				} catch( Exception ex ) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage()); 
				}				
			}

			t = session.getTransport(this.debug ? "" : "");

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
			
			mimeMessage.saveChanges();

			this.currentMessage = (MimeMessage) message;

			if (recipients == null) {

				LoggingFW.log(30000, this,
						StringDecoder.decode("") + message.toString());

			} else {
				SmtpTransportLogger logger = new SmtpTransportLogger();
				logger.logMessage(host, username);
				t.addTransportListener(logger);
				t.addConnectionListener(logger);
				t.sendMessage(mimeMessage, recipients);
			}
			t.close();
			return true;
		} catch (MessagingException msge) {
			StringBuffer s = new StringBuffer();
			s.append(msge.getMessage());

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
	public static byte[] toByteArray( MimeMessage mmsg ) {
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
	public HeaderDecoder(ConnectionSettings config) {
		// Defaults
		pop3Port = 110;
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
		Properties properties = config.buildProperties();
		charset = config.buildQuery();

		if (this.config.isEnabled()) {
			messageCache = new Hashtable<Integer, MimeMessage>();
		}
		host = config.getDisplayName();
		port = config.getTimeoutMillis();
		authenticate = config.isVerbose();
		username = config.getUserAlias();
		password = config.getDefaultPassword();

		closed = config.getProtocol() == 1;
		debug = config.getProtocol() == 2;

		setCurrentFolderName(config.getRealm());
		setExcludeFilter(config.getProxyHost());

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

		if (msg != null) {
			Vector<MailPart> parts = new Vector<MailPart>(20, 20);
			collectParts(msg, parts, false);
			for (int j = 0; j < parts.size(); j++) {
				MailPart mPart = (MailPart) parts.get(j);
				LoggingFW.log(10000, "", ((MailPart) parts.get(j)).getClass().getName());
				if (mPart.getSubject() != null
						&& mPart.getSubject().equals(nameStartingWith)) {
					Part apart = mPart.getMimePart();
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

		if (s == null || s.toLowerCase().indexOf("") < 0) {
			return "";
		}

		Tokenizer st = new Tokenizer(s, StringDecoder.decode(""));

		for (int j = 0; j < st.countTokens(); j++) {
			s_trimmed = st.tokenAt(j).trim();
			if (s_trimmed.trim().toLowerCase().startsWith("")) {
				value = FileUtils.replace(s_trimmed.substring("".length()),
						StringDecoder.decode(""), StringDecoder.decode(""));
				value = FileUtils.replace(value, "", StringDecoder.decode(""));
				value = FileUtils.replace(value, "", StringDecoder.decode(""));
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
	private void initSession(Properties props) {
		try {
			if (authenticate) {
				session = Session.getInstance(props, new SimpleAuthenticator(
						username, password));
			} else {
				session = Session.getInstance(props, null);
			}

			// Use URL Name processing and create store
			if (charset.length() > 0) {
				LoggingFW.log(10000, this,
						StringDecoder.decode("") + charset);
				URLName urlName = new URLName(charset);
				store = session.getStore(urlName);
			}
		} catch (NoSuchProviderException nspe) {
			LoggingFW.logError(40000, this, nspe.getMessage(), nspe);
		}

		if (LoggingFW.isDebugEnabled("") && session != null) {
			session.setDebug(true);
		}
	}

	public static void main(String args[]) {
		long start, end;
		HeaderDecoder tester = new HeaderDecoder("", StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""), "",
				StringDecoder.decode(""), "", "", false);
		try {
			start = System.currentTimeMillis();
			tester.verifyConnection();
			int messageCount = tester.getMessageCount();
			end = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + messageCount + StringDecoder.decode("") + FileUtils.formatDuration(end - start) + StringDecoder.decode(""));

			start = System.currentTimeMillis();
			for (int i = 0; i < messageCount; i++) {
				tester.deleteMessage(i, true);
				if (i > 0 && i % 100 == 0)
					System.out.println(StringDecoder.decode("") + i);
			}
			end = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + FileUtils.formatDuration(end - start) + StringDecoder.decode(""));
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
		List<TextToken> v = new ArrayList<TextToken>();
		int j = HeaderTokenizer.tokenize(message,
				StringDecoder.decode(""), v);

		if (j > 0) {
			String s, s2, s3, mimeType, fileName;
			StringBuffer sb = new StringBuffer();
			TextToken t;
			int colonIndex, semiColonIndex, commaIndex, previous = 0;
			boolean appendError = false;

			for (int i = 0; i < v.size(); i++) {
				t = (TextToken) v.get(i);
				s = s2 = t.getText();
				semiColonIndex = s.indexOf(';');
				colonIndex = s.indexOf(':');
				commaIndex = s.indexOf(',');

				if (colonIndex > 7 && semiColonIndex > colonIndex
						&& commaIndex > semiColonIndex) {
					mimeType = s2.substring(colonIndex + 1, semiColonIndex);
					s3 = s2.substring(semiColonIndex + 1, commaIndex);

					if (s3.equalsIgnoreCase("")) {
						byte b[] = Base64Files.decode(s2.substring(commaIndex + 1,
								s2.length() - 1).toCharArray());
						MessageData md = new MessageData();
						fileName = FileUtils.randomString(15);
						md.setFileName(fileName);
						md.setData(b);
						md.setContentType(mimeType);
						md.setContentId(fileName);
						if (attachments == null) {
							attachments = new ArrayList<Object>();
						}
						attachments.add(md);

						sb.append(message.substring(previous, ((TextToken) v
								.get(i)).getStart()));
						sb.append(StringDecoder.decode("")).append(fileName)
								.append("");
						previous = ((TextToken) v.get(i)).getEnd();
					} else {
						appendError = true;
						break;
					}
				}
			}

			if (!appendError) {
				sb.append(message.substring(previous));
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

}
