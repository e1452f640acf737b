package com.velronia.mail.test;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class HeaderDecoder implements ConnectionTester, MailHeaders {

	protected boolean closed = false;
	/** A cache of all messages represented within the POP3 or IMAP mail box */
	protected List<MessagePart> messages;
	/** A cache of all folders represented by this store */
	protected Hashtable<String, Folder> folders; 
	protected boolean bypassHeader;
	protected Session session;
	protected boolean debug = false;
	protected String fromAddress;
	/** A cache of parsed messages. */
	protected Hashtable<Integer, MimeMessage> messageCache;
	protected Folder folder;
	protected ConnectionSettings config;
	protected String currentFolderName;
	protected boolean authenticated;
	protected Store  store;
	protected String lastError;
	protected String folderName;


	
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
	
	public String joinRecipients(MimeMessage m, String nl) {
		Address a = null;
		StringBuffer sb = new StringBuffer(512);
		try {
			Address addresses[] = m.getAllRecipients();
			for (int i=0; i<addresses.length; i++) {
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
	
	public void setLogging(boolean value) {
		this.bypassHeader = value;
	}

	public void setVerbose(boolean value) {
		this.closed = value;
	}

	public void setAutoDelete(boolean value) {
		this.authenticated = value;
	}
	
	public void setReadOnly(boolean b) {
		this.debug = b;
	}
	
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

	public void appendMessages(Message appendMessages[], String folderName) {
		try {
			Folder newFolder = store.getFolder(folderName);
			if (newFolder != null && newFolder.exists()) {
				newFolder.appendMessages(appendMessages);
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+folderName+StringDecoder.decode("")+describeException(e));
		}
	}

	public boolean openFolder(String name) throws VelroniaException {
		return openFolder(name, true);
	}

	public HeaderDecoder() {
		this("", null, null, false);
	}
	
	
	public MimeMessage createMessage(String text) {
		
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
		InputStream targetStream = new ByteArrayInputStream(data);
		MimeMessage message = null;
		try {
			message = new MimeMessage(session, targetStream);
		} catch (MessagingException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
		return message;
	}

	public static List<Attachment> getAttachments(MimeMessage message, boolean skipByDisposition, boolean computeSizes)
			throws VelroniaException {
		List<Attachment> attachments = new ArrayList<Attachment>(5);
		if (message != null) {
			Vector<Attachment> parts = new Vector<Attachment>(20, 20);
			int count = collectParts(message, parts, computeSizes);
			LoggingFW.log(10000, "", StringDecoder.decode("")+count);
			for (int i=0; i<parts.size(); i++) {
				Attachment part = parts.elementAt(i);
				LoggingFW.log(10000, "", StringDecoder.decode("")+part.getSummary());
				if (part.getFileName() == null || part.getFileName().length() == 0) {
					continue;
				}
				if (skipByDisposition) {
					try {
						InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(part.getHeaders()));
						String header = headers.getHeader("", StringDecoder.decode(""));
						boolean skip = header != null
								? new ContentDisposition(header).getDisposition().equalsIgnoreCase("")
								: headers.getHeader("", "") != null;
						if (skip) {
							continue;
						}
						if (computeSizes) {
							part.setSize(-1);
							byte[] data = part.getData();
							if (data != null) {
								part.setSize(data.length);
							}
						}
					} catch (Throwable e) {
						// parts whose headers cannot be read are still returned
					}
				}
				attachments.add(part);
				LoggingFW.log(10000, "", StringDecoder.decode("")+part.getFileName());
			}
		}
		return attachments;
	}

	public boolean extractMessageText(int index, StringBuffer buffer) {
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			buffer.append(StringDecoder.decode(""));
			return true;
		}
		return extractText(fetchMessage(index, true), buffer, StringDecoder.decode(""));
	}

	protected boolean openDefaultFolder(List<String> errors) throws InvalidInputException {
		if (!config.isConfigured()) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			boolean opened = openFolder(StringDecoder.decode(""), false);
			if (opened) {
				refresh();
			}
			return opened;
		} catch (VelroniaException e) {
			if (errors != null) {
				errors.add(e.getMessage());
			}
			return false;
		}
	}
	

	public static String buildRawMessage(String date, String msgId, String from, String sender, String replyTo, 
			String to, String cc, boolean ta) throws VelroniaException {
		String EOL = "\r\n";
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
		this.messages = new Vector<MessagePart>();
		boolean pop3 = isPop3();
		for (Message message : list) {
			MessagePart part = new MessagePart();
			part.setMessage(message);
			if (pop3) {
				POP3Folder pop3Folder = (POP3Folder) folder;
				try {
					part.setUid(pop3Folder.getUID(message));
				} catch (MessagingException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+e.getMessage());
				}
			}
			messages.add(part);
		}
	}
	
	/** The sender could be null */
	public InternetAddress getSender2(int i) throws VelroniaException{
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
	public boolean sendMessage(String from, String to, String cc, String subject, String body, boolean flag)
			throws VelroniaException {
		return sendMessage(from, to, cc, subject, body, flag, null);
	}
	
	/**
	 * Returns the size of the message at the given index, or -1 when the index
	 * is out of range.
	 */
	public int getSize3(int i) throws VelroniaException{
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
		if (i >= 0 && i < messages.size()) {
			return ((MessagePart)messages.get(i)).getLabel();
		}
		return null;
	}
	
	/** Re-parses the given header text and returns its non-empty lines. **/
	public static String encodeText(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return removeHeader("", text);
	}	
	
	/** Convenience method to simplify decoding of text. **/
	public static String decodeMimeDefault(String text) {
		return decodeText(text, true);
	}	
	
	/** Helper method to convert a large string into InternetAddress */
	public static InternetAddress[] parseAddresses2(String stringAddresses) {
		InternetAddress[] addresses = null;
		try {
			addresses = InternetAddress.parse(stringAddresses, true);
		}catch(Exception e) {
			return null;
		}
		return addresses;
	}
	
	public static MimeMessage parseMessage(InputStream is) throws MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
        props.put(StringDecoder.decode(""), "");
        props.put(StringDecoder.decode(""), "");
        Session session = Session.getInstance(props);
        return new MimeMessage(session, is);
        
	}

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
		MimeMessage mimeMessage = null;
		
		try {		
			mimeMessage = wrapInMessage(mm, recipient, subject);
			processMessage((Message) mimeMessage);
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
		if (headerName != null && headerText != null) {
			StringBuffer sb = new StringBuffer(headerText.length());
			try {
				InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(headerText));
				headers.removeHeader(headerName);
				Enumeration lines = headers.getAllHeaderLines();
				while (lines.hasMoreElements()) {
					String line = (String) lines.nextElement();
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
		HeaderDecoder s = new HeaderDecoder(StringDecoder.decode(""), "", StringDecoder.decode(""), true, false, true);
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
			byte filebytes[] = FileUtils.readFileBytes(StringDecoder.decode(""));
			MimeMessage m =  new HeaderDecoder().parseRawMessage(filebytes);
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

}
