package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.util.MimeTypeMap;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.DnsLookup;
import com.velronia.mail.smtp.SmtpClient;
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

public class HeaderDecoder implements ConnectionTester, MailHeaders {

	private static final String LOG_SOURCE = "JavaMailWrapper";


	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_BODY = "";
	public static final String EMPTY_SUBJECT = "";

	public static final String IMAP_PROTOCOL = "imap";
	public static final String POP3_PROTOCOL = "pop3";
	public static final String IMAPS_PROTOCOL = "imaps";
	
	public static final int NO_ERROR 	= 0;

	public static final int MAX_RETRIES = 8;

	public static final String INVALID_FILE_NAME = "TRICKY_FILE_NAME.BAD";

	public static final int MODE_READ 			= 1;
	
	public static final int MODE_APPEND 		= 2;
	
	public static final int MODE_WRITE 			= 4;

	public static final int FLAG_SEEN = 0x0010;

	public static final byte FLAG_READ = 0x01;

	public static final byte FLAG_DELETE = 0x02;

	public static final int BUFFER_SIZE = 0x20;

	/**
	 * Folder currently in use
	 */
	protected Folder folder;

	protected ConnectionSettings	config;
	
	protected String charset;
	protected String contentSubtype;
	protected String encoding;
	protected String fromAddress;
	protected String errorMessage;

	protected boolean debug 		= false;
	protected boolean closed 		= false;
	protected boolean changed 		= false;
	protected boolean authenticated;
	protected boolean autoReconnect;
	protected boolean bypassHeader;
	protected boolean authenticate;
	
	protected List<MessagePart> messages;
	
	protected Session session;
	protected Store store;
	protected String currentFolderName;
	
	protected String host;
	
	protected int pop3Port;
	
	protected String folderName;
	
	protected Hashtable<String, Folder> folders;
	
	protected MimeMessage currentMessage;
	
	/**
	 * Parsed messages, keyed by message number
	 */
	protected Hashtable<Integer, MimeMessage> messageCache;
	
	protected String username;
	
	protected String password;
	
	protected int port;

	protected String label;

	public void deleteMessages(List<Integer> messageNumbers, boolean releaseFolder) {
		int i = 0;

		while (i < messageNumbers.size()) {
			try {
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
		MimeMultipart multipart = new MimeMultipart();
		Object content;
		try {
			content = message.getContent();
			if (content != null) {
				if (content instanceof java.lang.String) {
					if (textMessage == null) {
						textMessage = (String) content;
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
		
		
		for (int i = 0; i < attachments.size(); i++) {
			File attachment = null;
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
		
		if (session == null) {
			throw new VelroniaException(unnamed.D.k(""));
		}

		MimeMessage msg = new MimeMessage(session);
		InternetAddress [] toRecipients  = null;
		InternetAddress [] ccRecipients  = null;
		InternetAddress [] bccRecipients = null;

		if (!(((sendToAddress == null || sendToAddress.trim().equals("") ) && (carbonCopy == null || carbonCopy.trim().equals(""))&& (blindCarbonCopy == null || blindCarbonCopy.trim().equals(""))))) {
			try {
				if (sendToAddress != null) {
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
				URLName urlName = new URLName(charset);
				LoggingFW.log(10000, this, unnamed.D.k("") + urlName.getHost() + unnamed.D.k("") + urlName.getUsername());
				msg.setFrom(new InternetAddress(fromAddress, currentFolderName));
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
		int isvalid = 0;
		SmtpClient smtpClient = new SmtpClient();

		try {
			smtpClient.connect(hostName, portNumber);
			if (!SmtpStatus.isValid(smtpClient.getHost())) {
				smtpClient.close();
			}
			if (smtpClient.ehlo()) {
				isvalid = smtpClient.getCapabilities();
			} else if (smtpClient.hello()) {
				isvalid = 1;
			} else {
				smtpClient.close();
			}
			smtpClient.close();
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
		if (!isValidEmail(email)) {
			return 2;
		}
		String address = extractEmailAddress(email);
		List mailServer = DnsLookup.lookupEntries(null, address);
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
		int messageCount = openFolder(folderName, releaseFolder);
		
		if (messageCount >= 0) {
			int start = messageCount - ageOfMessagesInDays;
			Message [] message = folder.getMessages(start, messageCount);
			addMessages(message);
		}
		return messageCount;
	}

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
		return sendMailMessage(host, msg, userName, password, null, null);
	}

	
	
	/**
	 * Returns the list of all recipients of the message.
	 */
	public String getAllRecipients(int messageID) throws VelroniaException {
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

		if ((fromAddress != null && fromAddress.trim().length() != 0) || !send) {
		
			HeaderDecoder hd = new HeaderDecoder(fromAddress, EMPTY_TEXT, EMPTY_TEXT, false);
			hd.setCurrentFolderName(mailbox);
			hd.setExcludeFilter(urls);
			hd.bypassHeader = bypassHeader;
			try {
				MimeMessage m = hd.composeMessage(to, cc, bcc, subject, content, html, files);
				if (sender != null &&  HeaderDecoder.isValidEmail(sender)){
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
					extractEmailAddress(to) +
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
		Message [] message = folder.getMessages(i, j);
		addMessages(message);
		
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
	public static List<MailPart> parseMessageFile(File file, boolean processBody, boolean processElement)
			throws IOException, MessagingException, VelroniaException {
		MimeMessage m = loadMessage(file);
		List<MailPart> messageParts= HeaderDecoder.parseParts(m, processBody, processElement);
		return messageParts;
	}

	
	/**
	 * Returns CC of this message
	 * @param messageOnFolder
	 * @return CC recipients
	 */
	public String getCc(int messageOnFolder){
		return getRecipients(messageOnFolder, Message.RecipientType.CC);
	}

	/**
	 * Parses the message (specified by the sequence number) and adds its parts to the given Vector.
	 */
	public int readMessageParts(int messageID, Vector<MailPart> messageParts) throws VelroniaException {
		Message message = fetchMessage(messageID, true);
		return listParts(message, messageParts);
	}

	/**
	 * Convert the specified addresses to InternetAddress objects
	 * 
	 * @param addressStrings Addresses in String format; an entry may hold several addresses
	 * @return Array of Address objects, or null if none could be parsed
	 */
	public static Address [] toInternetAddresses(String[] addressStrings) {
		if (addressStrings == null) {
			return null;
		}
		Address[] internetAddress;
		List<InternetAddress> v = new ArrayList<InternetAddress>(addressStrings.length);
		for (int i = 0; i < addressStrings.length; i++) {
			try {
				if (addressStrings[i] != null) {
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
			internetAddress = (Address[])v.toArray(new Address[1]);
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
			Vector<MailPart> parts = new Vector<MailPart>(20, 20);
			int attCnt = collectAttachments(msg, parts, false);
			LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + attCnt);
			for (int i = 0; i < parts.size(); i++) {
				MailPart part = (MailPart) parts.elementAt(i);
				LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + part.getName());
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
						if (part.getMimePart() != null) {
							InputStream is = part.getMimePart().getInputStream();
							buffer = FileUtils.readAllBytes(is);
						} else {
							buffer = part.getBytes();
						}
						a.setContent(buffer);
					} catch (Exception e) {
						LoggingFW.log(40000, LOG_SOURCE, unnamed.D.k("") + e.getMessage());
						continue;
					}
					a.setName(part.getName());
					a.setContentType(part.getSubject());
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

		for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
			File file = iter.next();
			if (!file.exists()) {
				LoggingFW.log(30000, this, unnamed.D.k("") + file + unnamed.D.k(""));
			}
		}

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
				mimeBodyPart.setHeader("Content-Type", fileMimeType + unnamed.D.k("") + file.getName());
				contentPart.addBodyPart(mimeBodyPart);
			}
			origMessage.saveChanges();
			return origMessage;
		} // otherwise wrap the content into a new multipart
		else {
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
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

			for (Enumeration<?> e = origMessage.getAllHeaderLines(); e.hasMoreElements();) {
				String headerLine = (String) e.nextElement();
				mailMessage.addHeaderLine(headerLine);
			}

			mailMessage.setContent(mixedPart);
			mailMessage.saveChanges();
		}

		return mailMessage;
	}

}
