package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.core.util.DirectoryUtils;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.core.util.log.Logger;
import com.velronia.common.config.StringLookup;
import com.velronia.dns.DnsLookup;
import com.velronia.dns.HostsResolver;
import com.velronia.dns.ServerEntry;
import com.velronia.mail.smtp.SmtpClient;
import com.velronia.core.util.text.Utils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *  A wrapper around JavaMail for reading, copying and sending messages.
 */ 
public class HeaderDecoder implements ConnectionTester, MailHeaders {

    // ===================  Session Variables ========================
    protected int port = 25;
    protected String errorMessage = null;
    protected boolean autoReconnect = true;
    protected String host = null;
    protected String contentSubtype = null;
    protected List<MessageEntry> messages;
    protected String protocol = null;
    protected int pop3Port = 110;
    protected Hashtable<String, Folder> folders = new Hashtable<>();
    protected boolean enabled = true;
    protected MimeMessage currentMessage = null;
    protected String fromAddress;
    protected String username;
    protected boolean hasBody;
    protected String encoding = null;
    protected Folder folder;
    protected ConnectionSettings config = new ConnectionSettings();
    protected String initFolderName;
    protected boolean connected = false;
    protected Store store;
    protected String label = null;
    /** string to hold a status message */
    protected String statusMessage;
    protected String password;
    // ===================  Session Variables ========================



    /**
     *  @param protocol pop3 or imap
     *  @param host the host to connect to
     *  @param initFolderName initial folder name
     */
    public HeaderDecoder(String protocol, String host, String initFolderName, boolean hasBody) {
        this(protocol, host, initFolderName, hasBody, false, false);
    }

    public HeaderDecoder(String prot, String h, String iFolderName, String user, String pass, String fromAddr, boolean h2) {
        protocol = prot;
        password = pass;
        host = h;
        initFolderName = iFolderName;
        username = user;
        fromAddress = fromAddr;
        hasBody = h2;
        configureProperties();
    }
    
	public int getUnreadCount(String folderName2) {
    	Folder fldr = (Folder) folders.get(folderName2);
    	// folders that cannot be selected report -1
		if (! isSelectable(fldr) ) return -1; 
		if ( fldr == null) return 0;
		try {
			return fldr.getUnreadMessageCount();
		} catch (MessagingException ex) {
			Logger.log(40000, this, unnamed.D.k("") + ex.getMessage(), ex);
			return 0;
		}
	}


	public boolean sendToRecipients(Message message) throws VelroniaException {
		try {
			return send(message, message.getAllRecipients());
		} catch (MessagingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}		
	}

	
	public String getErrorMessage() {
  		return (errorMessage == null) ? "" : errorMessage;
	}
    /**
     *  Returns the received date of a message, or a fixed old date when
     *  the message has none.
     */
    public Date getReceivedDate2 (int i) throws VelroniaException {
        if (i >= messages.size()) {
            Logger.log(30000, this, unnamed.D.k(""));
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



	public void fetchEnvelopes() {
		FetchProfile fp = new FetchProfile();
		if ( (config != null && config.getMode() == 'P') ) {
				fp.add(UIDFolder.FetchProfileItem.UID);
		} else {
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
		}

		try {
			folder.fetch(getMessages(), fp);
		} catch (MessagingException me) {
			Logger.log(40000, this, me.getMessage(), me);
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
			Logger.log(40000, this, me.getMessage(), me);
		}

		for (int i = 0; i < end-start; i++)  m2[i] = null;
	}


    /**
     * Opens the folder and, when that succeeds, reloads the kept messages.
     * Returns the value returned by opening the folder.
     */
    public int refreshMessages(String folderName2, boolean readOnly) throws MessagingException {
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
    	return extractText(message,dest,"");
	}

    /**
     * Splits the text parts of a message into plain and html text. Returns
     * true when the last body part found was plain text.
     */
    public static boolean extractPlainAndHtml(Message message, StringBuffer plain, StringBuffer html) {
        if (message == null) {
            return false;
        }
        String htmlFallback = null;
        boolean isPlain = true;
        Vector parts = new Vector(20, 20);
        try {
            collectParts(message, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MessagePart part = (MessagePart) parts.elementAt(i);
                String content = part.getContent();
                int type = part.getType();
                String contentType = part.getContentType();
                if (type == 0 && contentType.toLowerCase().indexOf("text/html") >= 0) {
                    isPlain = false;
                    html.append(content);
                } else if (part.getType() == 0 && part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
                    isPlain = true;
                    plain.append(content);
                } else {
                    if (contentType.toLowerCase().indexOf("text/html") >= 0) {
                        htmlFallback = content;
                    }
                    Logger.log(10000, "JavaMailWrapper", unnamed.D.k("") + contentType);
                }
            }
        } catch (VelroniaException ex) {
            Logger.log(30000, "JavaMailWrapper", ex.getMessage(), ex);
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
        if (message == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(16384);
        Vector parts = new Vector(20, 20);
        try {
            collectParts(message, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MessagePart part = (MessagePart) parts.elementAt(i);
                buffer.append(part.getContent());
            }
        } catch (VelroniaException ex) {
            Logger.log(30000, "JavaMailWrapper", ex.getMessage(), ex);
            return unnamed.D.k("") + ex.getMessage();
        }
        return buffer.toString();
    }

    /**
     * Decodes the given text. When doLookup is set, the decoded value is
     * looked up and the result of the lookup is returned.
     */
    public static String decodeText(String text, boolean doLookup) {
    	if (text == null) {
    		return "";
    	}
    	String a = "";
    	try {
    		 a = Utils.decodeAndExtractName(text, unnamed.D.k(""), 1, 2);
		      if (a != null && a.length() > 0) {
		        if (doLookup) return a = StringLookup.lookupPrimary(a);
		        else return a;
		      } 
    	} catch (Exception ex) {
    		return "";
    	}
  		return "";
    }

    public boolean copyMessages(Message [] m, String targetFolder, boolean force) throws VelroniaException {
    	if (protocol != null && protocol.toLowerCase().startsWith("imap")) {
    		try {
    			Folder f = store.getFolder(targetFolder);
    			if ( ! f.exists() ) {
    				if (force) f.create(Folder.HOLDS_MESSAGES);
    				else {
    					Logger.log(30000, this, unnamed.D.k("") + targetFolder + unnamed.D.k(""));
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
        try {
            List tempFiles = new ArrayList<>();
            List files = new ArrayList<>();
            File tempDir = TempFileManager.getInstance().getTempDirectory();
            for (int i = 0; i < attachments.size(); i++) {
                Object item = attachments.get(i);
                if (item instanceof Attachment) {
                    Attachment attachment = (Attachment) item;
                    File file = resolveInDirectory(tempDir, attachment.getFileName());
                    FileUtils.writeBytes(file, attachment.getData());
                    tempFiles.add(file);
                    files.add(file);
                } else if (item instanceof File) {
                    files.add((File) item);
                }
            }
            MimeMessage message = attachFiles(new ByteArrayInputStream(rawMessage), files);
            byte[] bytes = toBytes(message);
            DirectoryUtils.deleteDirectory(tempDir);
            if (bytes == null) {
                Logger.log(30000, this, unnamed.D.k(""));
                return rawMessage;
            }
            return bytes;
        } catch (MessagingException ex) {
            Logger.log(40000, this, unnamed.D.k("") + ex.getMessage());
            return rawMessage;
        } catch (IOException ex) {
            Logger.log(40000, this, unnamed.D.k("") + ex.getMessage());
            return rawMessage;
        }
    }

    public int expunge() {
        try {
            return folder.expunge().length;
        } catch (MessagingException ex) {
            Logger.log(40000, this, unnamed.D.k("") + formatException(ex));
            return 0;
        }
    }

    /**
     * Returns the part of an address that follows the separator, or ""
     * when there is none.
     */
    public static String extractDomain(String address) {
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

    public Message[] getMessages() {
        Message[] result = new Message[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            result[i] = messages.get(i).getMessage();
        }
        return result;
    }


    // ================== Private Methods =======================



    private void loadRootFolder() throws MessagingException {
    	loadFolders(store.getDefaultFolder());
    }

    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid attachment file name: " + name);
        }
        return file;
    }

    private boolean isPop3() {
        if (config != null && config.getMode() == 'P') {
            return true;
        }
        return false;
    }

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
        Message msg = null;
        if (index >= messages.size()) {
            Logger.log(30000, this, unnamed.D.k(""));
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
    public static boolean sendMessage(String fromAddress, MailMessage mm, boolean appendSmTag) throws VelroniaException {
        int wasLookedUp = 0;

        // Messages flagged with this header are imported instead of sent
        String text = mm.getText();
        if (text.indexOf ("X-SMCustomAuth") > -1) {
            importMessage(mm);
            return true;
        }
        
        String destServer = null;
        
        if (text.indexOf ("X-SMDestinationServer") > -1) {
            // The header names the server to deliver to, so no lookup is needed
            destServer = MailMessage.getHeaderValue (text, "X-SMDestinationServer");
        }

        MimeMessage msg = new HeaderDecoder("", "", "", false).parseRawMessage(mm.getRawContent());

        MimeMessage one;
        try {
            one = msg;

            // Recipients come from X-SMRecipient when present, else from To:
            Address[] to = null;
            String[] disp = one.getHeader("X-SMRecipient");
            to = toInternetAddresses(disp);
            if (to == null) {
                to = one.getRecipients(Message.RecipientType.TO);
            } else {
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


            if (from != null && from.length > 0) {
                String gotoText = from[0].toString();
                try {
                    InternetAddress address = new InternetAddress(gotoText);
                    mailFrom = address.getAddress();
                } catch (javax.mail.internet.AddressException aex) {
                    mailFrom = "";
                    Logger.log(10000, "JavaMailWrapper", aex.getMessage());
                } catch (Exception epx) {
                    mailFrom = "";
                    Logger.log(10000, "JavaMailWrapper", epx.getMessage());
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
                text = removeHeader("X-SMDesiredEnvSender", mm.getText());
                mm.setBody(text);
            }

            // A mailing list header sets the envelope sender to its first entry
            String oldHeaderValue = one.getHeader("X-SM_MAILING_LIST", unnamed.D.k(""));
            if (oldHeaderValue != null && oldHeaderValue.length() > 0) {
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
                    HostsResolver.getInstance().loadHosts();
                }
                
                if (destServer == null) {
                    destServer = DnsLookup.lookupMailHost(fromAddress, extractDomain(gotoAddress.getAddress()));
                }

                if (destServer != null && destServer.trim().length() != 0) {

                    if (wasLookedUp == 1 && System.getProperty(unnamed.D.k(""), "false").equals("false")) {
                        String txt = mm.getText();
                        txt = encodeText(txt);
                        mm.setBody(txt);
                    }

                    if (appendSmTag) {
                        String currentMessage = mm.getText();
                        if (currentMessage != null && currentMessage.length() > 0) {
                            currentMessage = removeHeader("X-BYPSHEADER", currentMessage);
                        }
                        mm.setBody (unnamed.D.k("") + generateId() + "\r\n" + currentMessage.trim());
                    }

                    // Use the tracking address as envelope sender when it is valid
                    if (null != recordToPastSender2 && recordToPastSender2.trim().length() != 0) {
                    	String trackingId = MailTracker.getInstance().buildTrackingId(
                    				recordToPastSender2, 
                    				mailFrom, 
                    				gotoAddress.getAddress());
                    	if ( isValidEmail(trackingId) ) mailFrom = trackingId;
                    }
                    saveRawMessage(mm, gotoAddress.getAddress(), mailFrom);
                    
                    Logger.log(10000, "JavaMailWrapper", unnamed.D.k("") + gotoAddress.getAddress() + unnamed.D.k("") + destServer + unnamed.D.k(""));
                } else { // no destination server was found
                    SmtpClient smtp = new SmtpClient();
                    String emailAddr = extractDomain(gotoAddress.getAddress());
                    
                    smtp.sendWithText (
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
            HostsResolver.getInstance().loadHosts();
        }                      
        
        String recipient = to;
        if (to == null || recipient.trim().length() == 0) {
            recipient = cc;
        }
        if (recipient == null || recipient.trim().length() == 0) {
            recipient = bcc;
        }
        
        // =========> Get the list of SMTP servers
        List list = null;
        if (allowRolling) {
	       	 list = DnsLookup.lookupEntries(charset, extractDomain(recipient) );
        } else {
       		ServerEntry e = new ServerEntry();
       		list = new ArrayList();
       		e.setName(extractDomain(recipient));
       		e.setPath("localhost");
       		e.setComment("");
       		e.setPort(0);
            list.add(e);        	
        }
        // <==============

        if (list.size() == 0) {
        	throw new VelroniaException(unnamed.D.k("") + extractDomain(recipient)); 
        }
        Collections.sort(list);

        int counter = 0;
        MimeMessage one = null;
        for (int ii = 0; ii < list.size(); ii++) {
        	counter++;
        	ServerEntry entry = (ServerEntry) list.get(ii);
	        try {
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
	        			entry.getComment());
	        	if (myHandler != null) {
	        		myHandler.onText(entry.getComment());
	        		myHandler.onIndex(entry.getPort());
	        	}
	        	break;
	
	        } catch (VelroniaException e) {
	        	if (ii == list.size() -1) throw e;
	        	Logger.log(20000, "JavaMailWrapper", unnamed.D.k("") + recipient 
	        			+ unnamed.D.k("") + entry.getComment() + unnamed.D.k("") + entry.getPort()  
	        			+ unnamed.D.k("") + e.getMessage()
	        			);
	        }
        }
        if (myHandler != null) {
        	myHandler.onCode(counter);
        }
		return one;

    }
}
