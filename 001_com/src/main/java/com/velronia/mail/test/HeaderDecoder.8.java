package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.net.smtp.ConfiguredSmtpClient;
import com.velronia.mail.smtp.SmtpClient;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class HeaderDecoder implements ConnectionTester, MailHeaders {

	protected String host;

	protected int port;

	protected boolean changed = false;

	protected Hashtable<String, Folder> folders;

	protected String fromAddress;

	protected MimeMessage currentMessage;

	protected List<MessagePart> messages;

	protected String password;

	protected String username;

	protected String label;

	protected boolean authenticate;

	protected int pop3Port;

	/**
	 * The current folder name.
	 */
	protected String currentFolderName;

	protected String folderName;

	protected boolean bypassHeader;

	protected String encoding;

	protected String contentSubtype;

	protected boolean autoReconnect;

	protected String charset;

	protected boolean optionFlag;

	protected ConnectionSettings config;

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
			final Vector<MailPart> v = new Vector<>(20, 20);
			collectParts(mm, v, false);
			for (int i = 0; i < v.size(); i++) {
				final MailPart p = v.elementAt(i);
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

	public static int listParts(final Message m, final Vector<MailPart> v) throws VelroniaException {
		return collectParts(m, v, true);
	}

	public boolean copyMessage(final int msgNo, final String folderName, final boolean expunge)
			throws VelroniaException {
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
		return wrapInMessage(createMessage(messageText), fromAddress, toAddress);
	}

	/**
	 * Instantiates HeaderDecoder
	 *
	 * @param protocol  the protocol, e.g. imap, imaps or pop3
	 * @param hosString the server as host[:port]
	 * @param uName     username
	 * @param passwd    password
	 * @param floder    the folder to select
	 * @param encoding  the encoding
	 */
	public HeaderDecoder(final String protocol, String hosString, String uName, String passwd,
			final String label, final String floder, final String fromAdd, final String verify, final String encoding,
			final boolean bool) {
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

		config = new ConnectionSettings();
		config.setVerbose(bool);
		config.setProxyHost(fromAdd);
		config.setRealm(floder);
		config.setHost(FileUtils.substringBefore(':', hosString));
		if (protocol != null && (protocol.equalsIgnoreCase("imaps") || protocol.equalsIgnoreCase(""))) {
			config.setAuthType(2);
		} else {
			config.setAuthType(1);
		}
		int port = FileUtils.parseIntOrDefault(FileUtils.substringAfter(':', hosString), 0);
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
		config.setMode(protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("imaps") ? 'I' : 'P');
		config.setPassword(passwd);
		config.setUsername(uName);
		config.setDisplayName(FileUtils.substringBefore(':', label));
		config.setTimeoutMillis(FileUtils.parseIntOrDefault(FileUtils.substringAfter(':', hosString), 25));
		if (bool) {
			config.setDefaultPassword(passwd);
			config.setUserAlias(uName);
		}

		try {
			passwd = URLEncoder.encode(passwd, "UTF-8");
			uName = URLEncoder.encode(uName, "UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			// keep the values as given
		}
		if (protocol.equals("") || protocol.equals("imaps")) {
			changed = true;
		}
		if (protocol.toLowerCase().startsWith("pop3")) {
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
	public static boolean saveMessage(String destinationSpec, final MailPacket emailPacket, final String from,
			final String to, final String user, final String password) throws VelroniaException {
		SmtpClient client;
		if (user != null && !user.isEmpty() && password != null) {
			final ConfiguredSmtpClient ccd = new ConfiguredSmtpClient();
			ccd.setLocalName(user);
			ccd.setRelayHost(password);
			client = ccd;

		} else {
			client = new SmtpClient();
		}
		final String emailText = emailPacket.getText();
		if (emailText != null && emailText.length() > 0) {
			String destination = null;
			try {
				final InternetHeaders header = new InternetHeaders(FileUtils.stringToStream(emailText));
				destination = header.getHeader("X-SMDestinationServer", null);
				if (destination != null && destination.indexOf(':') > 0) {
					final Tokenizer t = new Tokenizer(destination, StringDecoder.decode(""));
					if (FileUtils.isEnabled(t.getToken(0)) && FileUtils.isSmallInteger(t.getToken(1))) {
						destinationSpec = destination;
					}
				} else if (FileUtils.isValidIpAddress(destination, true)) {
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
		if (destinationSpec == null || destinationSpec.trim().length() == 0) {
			destinationSpec = RouteConfig.getInstance().resolve(from, to);
		}
		if (destinationSpec != null && destinationSpec.trim().length() != 0) {
			client.sendWithDefaults(destinationSpec, emailPacket, from, to);

		} else {
			client.deliver(emailPacket, from, to);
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
	public static int testConnection(final String serverName, final int port, final String username,
			final String password, final int authtype, final StringBuffer sb) {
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
			sb.append(describeException(me));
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

	public static boolean saveRawMessage(final MailPacket emailPacket, final String user, final String password)
			throws VelroniaException {
		return saveMessage(null, emailPacket, user, password);
	}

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
		contentSubtype = folderName;
	}

	protected boolean sendMessage(final List<String> errors) throws InvalidInputException {
		if (!config.isComplete()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			final String sender = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			final MimeMessage message = composeMessage(sender, "", "",
					StringDecoder.decode(""), StringDecoder.decode(""), false, null);
			final byte data[] = toByteArray(message);
			final MailPacket mp = new MailPacket(data);

			String host2;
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
	public static int collectParts(final Message m, final Vector<MailPart> v, boolean dropHTMl)
			throws VelroniaException {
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
							final MailPart mc = new MailPart(MailPart.KIND_HTML, "", "", null);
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
				collectParts(m, v, false, appendNumber("", i++), "", dropHTMl);
			}
			if (foundAtTTachement) {
				for (final Iterator<MailPart> it = v.iterator(); it.hasNext();) {
					final MailPart mp = it.next();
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

}
