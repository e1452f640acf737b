package com.velronia.wefmanager.scan;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.service.TransferAgent;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.PersistentCounters;
import com.velronia.commons.util.TaskRegistry;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.util.FolderPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * This class manages the retry spool. The class is also responsible for deleting
 * old messages that are sitting in the spool folder.
 * <p>
 * A background thread started by this class looks at all messages in the retry
 * spool every minute. It attempts to send each message. If the attempt is
 * successful, the message is deleted. Otherwise, the last run time is updated.
 * If the number of attempts is exceeded, the message is deleted and the sender
 * is optionally notified.
 * <p>
 * The java object instance of this class keeps track of attempts for each message.
 * 
 */
public class SpoolManager implements TransferAgent {

    private String stackTrace;
    private HashMap<String, TaskEntry> entries;
    private static final Object debugTag = "";
    long maxAgeMinutes = 30;
    private static SpoolManager instance = null;
    long maxAttempts = 30;
    boolean notifySender=false;
    private static final String emptyValue = "";
	private static final String templateFile = new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append(StringDecoder.decode("")).toString();

    /**
     * Returns the name of the saved file (not the full path)
     */
    private String saveMessage(MailMessage msg) {
        if (msg.getHeaderText().indexOf(emptyValue) == -1) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return emptyValue;
        }

        // Build a unique file name from a counter value and the current time.
        int ticketNumber = PersistentCounters.getDefaultInstance().increment(StringDecoder.decode(""));
        String fileName = new StringBuilder(String.valueOf(ticketNumber)).append(emptyValue).append(System.currentTimeMillis()).append(StringDecoder.decode("")).toString();
        File file = new File(FolderPaths.getInstance().getFolderPath(2), fileName);
        FileUtil2.writeBytes(file, msg.getData());
        PersistentCounters.getDefaultInstance().save();

        // Also keep track of how long this file has been there
        TaskEntry te = new TaskEntry();
        te.attempts=1;
        te.label=file.getName();
        te.lastRunMillis=System.currentTimeMillis();
        entries.put(te.label, te);
        
        return fileName;
    }

    /* (non-Javadoc)
     * @see com.velronia.commons.service.TransferAgent#getCreationTrace()
     */
	@Override
    public String getCreationTrace() {
        if (stackTrace == null) {
            return emptyValue;
        }
        return stackTrace;
    }

    /**
     * Starts cleanup thread that wipes off old files
     */
    private void startCleanupThread() {

        Runnable r = new Runnable() {
            public void run() {
                LoggingFW.log(20000, this, StringDecoder.decode(""));

                LoggingFW.log(10000, this, StringDecoder.decode(""));
                LoggingFW.log(10000, this, StringDecoder.decode(""));

                while (true) {

                	// Read from the config file. The user may have changed the
                	// value.

                	maxAgeMinutes=AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30);
                	maxAttempts=AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 30);
                	notifySender=!(AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")));
                	
                    LoggingFW.log(10000, this, StringDecoder.decode(""));
                    processQueue();

                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Resends the message
     * 
     * @return true if the message was resent successfully, false otherwise.
     */
    private boolean resendMessage(byte[] fileContent, String recipient) {
    	if (AppConfig.getInstance().getBooleanValue("") == false) {
    		return false;
    	}
    	
        MailUtil so = RequestHelper.getMailer();
        try {
            MimeMessage msg = so.parseRawMessage(fileContent);
            String sHeader[] = msg.getHeader("");
            InternetAddress[] addresses = new InternetAddress[sHeader.length];
            int iv=0;
            for (int i=0; i<sHeader.length; i++) {
            	addresses[i] = new InternetAddress(sHeader[iv++]);
            }
            return so.send(msg, addresses);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
        } catch (MessagingException e) {
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
        }
        return false;
    	
    }

	/* (non-Javadoc)
     * @see com.velronia.commons.service.TransferAgent#getSummary()
     */
	@Override
    public String getSummary() {
        return new StringBuilder(StringDecoder.decode("")).append(this.entries.size()).append(StringDecoder.decode("")).toString();
    }

    private FileNameFilter createFileFilter() {
        FileNameFilter fnf = new FileNameFilter();
        fnf.addIncludePattern(StringDecoder.decode(""));
        return fnf;
    }

    /**
     * Attempts to resend the message on a background thread. If the attempt
     * fails with an exception, the message is saved to the retry spool.
     */
    private void retryInBackground(MailMessage message) {
        final MailMessage copy;

        String header = message.getHeaderText();
        if (header.indexOf(emptyValue) == -1) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
            return;
        }

        // Keep a separate copy for the background thread
        copy = new MailMessage(message.getData());

        // Start background thread
        Runnable r = new Runnable() {
            public void run() {
                String h = copy.getHeaderText();
                try {
                    if (resendMessage(copy.getData(), header)) {
                        return;
                    }

                    // Direct resend did not happen, so hand the message to the mailer
                    MailUtil.deliverMessage(emptyValue, copy, false);

                } catch (Exception e) {

                    // On failure, restore the original headers and save the
                    // message to the spool.
                    LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).toString());
                    copy.setHeaders(h);
                    saveMessage(copy);
                    
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Deletes the specified file if it is older than maxAttempts times
     * maxAgeMinutes plus one hour.
     */
    private boolean deleteIfExpired(File f) {
        if (f.getName() == null) {
            return false;
        }
        
        // Spool file names carry a timestamp between a hyphen (-) and a dot (.).
        // If these are not found, this is not a file that we should be
        // concerned about.
         
        int dash=f.getName().indexOf('-');
        int dot = f.getName().indexOf('.');
        if (dash==-1 || dot==-1) {
        	return false;
        }
        
        String fragment = f.getName().substring(dash+1, dot);
        long millis=0;
        try {
        	millis = Long.parseLong(fragment); 
        } catch (NumberFormatException e) {
        	return false;
        }

        long longterm = maxAttempts * maxAgeMinutes * ((long)60 * 1000);
        longterm+=(60 * 60 * 1000); // Minimum 1 hr
        
        if (millis < System.currentTimeMillis() - longterm) {
            LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(f.getName()).append(StringDecoder.decode("")).toString());
            f.delete();
            return true;
        }
        return false;
    }

    /**
     * Creates a singleton instance of the SpoolManager. Upon constructions the
     * spool folder is created if it does not exist already.
     */
    private SpoolManager() {
        LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(maxAgeMinutes).append(StringDecoder.decode("")).append(maxAttempts).toString());
        File folder = new File(FolderPaths.getInstance().getFolderPath(2));
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }
        }
        this.entries = new HashMap<String, TaskEntry>();
        
        // Spool folder is created. Initialize the spool managing
        // system and start the background processing thread.
        init();
        startCleanupThread();
    }
    
    /**
     * Sends report of failed attempts, if the SpoolManager is configured to
     * send failed message reports to the senders.
     * 
     * @param rawMessage - Raw content of the spooled message
     * @param smtpReturnCode - SMTP Return code
     * @param errorMessage - Returned error message from the SMTP server 
     * @param spoolFilename - Name of the spool file
     */
    private void sendBounceReport(String rawMessage, int smtpReturnCode, String errorMessage, String spoolFilename) {
    	String senderName=null;
    	String reason=null;
    	String originalSubject=null;
    	
    	Hashtable<String, String> defaultValues = new Hashtable<String, String>(5);
		
		File txFile = new File(templateFile);
		if (txFile.exists() == false) {
			FileUtil2.writeText(txFile, StringDecoder.decode(""));
		}

    	if (txFile.exists() == false) {
    		LoggingFW.log(40000, this, StringDecoder.decode(""));
    		return;
    	}

    	MailUtil mailer = new MailUtil();

    	MimeMessage msg = mailer.parseRawMessage(rawMessage.getBytes());
    	
   		boolean marked=false;
   		String markerValue=null;
   		
    	// Check if this message carries the marker header
    	
    	try {
			markerValue = msg.getHeader(StringDecoder.decode(""), StringDecoder.decode(""));
			if (markerValue!=null) {
				marked=markerValue.equalsIgnoreCase(StringDecoder.decode(""));
			}
		} catch (MessagingException e) {
        	LoggingFW.log(30000, this, e.getMessage(), e);
		}
		
    	// We will not send reports on messages marked this way.
    	
    	if (marked) {
    		return;
    	}
    	
    	// There is no point sending a report that does not have a recipient.
    	
    	try {
        	senderName = msg.getSender()!=null ? msg.getSender().toString() : emptyValue;
		} catch (MessagingException e) {
        	LoggingFW.log(30000, this, e.getMessage(), e);
		}

		if (senderName==null || senderName.trim().length()==0) {
			LoggingFW.log(10000, this , StringDecoder.decode(""));
			return;
		}
		
		// If this header is present, abort notification.
		
		try {
			if (msg.getHeader(StringDecoder.decode(""))!=null) {
				// Header is present. Do not notify.
				return;
			}
		} catch (MessagingException e1) {
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}
		
		Address dest[]=null;
		
		// Determine recipients
		
		try {
            dest = MailUtil.toAddresses(msg.getHeader(""));
            if (dest==null) {
                dest = msg.getAllRecipients();
            }
            if (dest==null) {
            	return;
            }
        } catch (MessagingException e) {
        	LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(spoolFilename).toString());
        	return;
        }

		StringBuffer sb1 = new StringBuffer();
		int iv=0;
		for (int i=0; i<dest.length; i++) {
			if (i!=0) {
				sb1.append(emptyValue);
			}
			sb1.append(dest[iv++].toString());
		}
		sb1.append(StringDecoder.decode(""));
		defaultValues.put(emptyValue, sb1.toString());
		
		// Error description

		reason=errorMessage;
		if (smtpReturnCode > 0) {
			reason+=StringDecoder.decode("")+smtpReturnCode+StringDecoder.decode("");
			
			if (smtpReturnCode == 421) {
				reason+=MailUtil.formatAddress(senderName)+StringDecoder.decode("");
			} else if (smtpReturnCode == 450) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 550) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 451) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 452) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 552) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 553) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 553) {
				reason+=StringDecoder.decode("");
			} else if (smtpReturnCode == 221) {
				reason+=StringDecoder.decode("")+MailUtil.formatAddress(senderName)+StringDecoder.decode("");
			}
		}
		defaultValues.put(StringDecoder.decode(""), reason);
		
		// Add the following headers from the raw message

		StringBuffer headers = new StringBuffer(emptyValue);
		Enumeration<?> e;
		try {
			e = msg.getAllHeaderLines();
			while (e.hasMoreElements()) {
				String extract = (String) e.nextElement();
				String hd = extract.toUpperCase().trim();
				if (hd.startsWith(StringDecoder.decode("")) || hd.startsWith(StringDecoder.decode("")) || hd.startsWith(StringDecoder.decode("")) ||
						hd.startsWith(StringDecoder.decode("")) || hd.startsWith(StringDecoder.decode("")) || hd.startsWith(StringDecoder.decode("")) ||
						hd.startsWith(StringDecoder.decode("")) || hd.startsWith(StringDecoder.decode(""))) {
					headers.append(new StringBuilder(StringDecoder.decode("")).append(extract).append(StringDecoder.decode("")).toString());
				}
			}
		} catch (MessagingException e1) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).toString());
		}
		if (headers.length()>0) {
			defaultValues.put(StringDecoder.decode(""), headers.toString());
		} else {
			defaultValues.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Put original subject in the hashtable, if the setting asks for it.
		
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			originalSubject = MailUtil.getOriginalSubject(msg);
			if (originalSubject!=null) {
				if (originalSubject.length() > 250) {
					originalSubject=originalSubject.substring(0, 250);
					originalSubject+=StringDecoder.decode("");
				}
			}
			defaultValues.put(emptyValue, originalSubject);
		} else {
			defaultValues.put(emptyValue, emptyValue);
		}

    	String body = FileUtil2.fillTemplate(templateFile, defaultValues);

		String personal = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));

		// Build the notification from header lines followed by the filled
		// template as body.
		
		StringBuffer msgSent = new StringBuffer(1024);
		msgSent.append(StringDecoder.decode("")).append(emptyValue).append("\r\n");
		msgSent.append(StringDecoder.decode("")).append(personal).append("\r\n");
		msgSent.append(StringDecoder.decode("")).append("\r\n");
		msgSent.append(StringDecoder.decode("")).append(senderName).append("\r\n");

		String fullMessage = new StringBuilder(String.valueOf(msgSent.toString())).append("\r\n\r\n").append(body).toString();

		try {
			MailUtil.deliverMessage(senderName, new MailMessage(fullMessage.trim().getBytes()), false);
			LoggingFW.log(10000, this,
					new StringBuilder(StringDecoder.decode("")).append(senderName).
					append(StringDecoder.decode("")).append(senderName).
					append(StringDecoder.decode("")).append(sb1).
					append(StringDecoder.decode("")).append(msg.getSubject()==null ? StringDecoder.decode("") : msg.getSubject()).toString());
		} catch (Exception e1) {
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(e1.getMessage()).append(StringDecoder.decode("")).append(senderName).append(StringDecoder.decode("")).append(sb1).toString());
		}
    }

    /**
     * Count the messages in the spool folder.
     */
    public int countPending() {
        File folder = new File(FolderPaths.getInstance().getFolderPath(2));
        File[] files = folder.listFiles(createFileFilter());
        
        if (files==null) {
        	return 0;
        } 
        return files.length;
    }

    @Override
    public void init() {
        stackTrace = FileUtil2.stackTraceToString(new Throwable());
        TaskRegistry.getInstance().register(this);
    }

    @Override
    public void reset() {
    }

    @Override
    public void dispose() {
        TaskRegistry.getInstance().unregister(this);
    }

    @Override
    public boolean clear() {
        // Not applicable
        return false;
    }

    final void processQueue() {
        File folder = new File(FolderPaths.getInstance().getFolderPath(2));
        
        LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(folder.getAbsolutePath()).toString());
        File[] files = folder.listFiles(createFileFilter());
        if (files == null) {
            return;
        }

        long ticks=System.currentTimeMillis();
        for (int i = 0; i < files.length; i++) {
            TaskEntry te = entries.get(files[i].getName());
            
            // The last attempt for this file was made less than maxAgeMinutes
            // ago. We do not need to process it now.
            
            if (te != null && te.lastRunMillis > System.currentTimeMillis() - (this.maxAgeMinutes * 60 * 1000)) {
                if (LoggingFW.isDebugEnabled(debugTag)) {
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).append(this.maxAgeMinutes).append(StringDecoder.decode("")).toString());
                }

            // If the file is expired, delete it.
                
            } else if (deleteIfExpired(files[i])) {
                if (LoggingFW.isDebugEnabled(debugTag)) {
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).toString());
                }
                
            // Process this file
            
            } else {
                if (te == null) {
                    te = new TaskEntry();
                }
                
                if (te.attempts > this.maxAttempts) {
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i]).append(StringDecoder.decode("")).toString());

                    // Notify the sender
                    if (this.notifySender) {
                    	try {
							sendBounceReport(FileUtil2.readFileToString(files[i]), -1, StringDecoder.decode(""), files[i].getName());
						} catch (FileNotFoundException e) {
							LoggingFW.log(40000, this, e.getMessage());
						} catch (IOException e) {
							LoggingFW.log(40000, this, e.getMessage());
						}
                    }
                    
                    if (LoggingFW.isDebugEnabled(debugTag)) {
                        LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).append(maxAttempts).append(StringDecoder.decode("")).toString());
                    }
                    entries.remove(files[i].getName());
                    if (!files[i].delete()) {
                        LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
                    }
                    continue;
                }

                try {
                	byte[] txRequest = FileUtil2.readBytes(files[i]);
                    LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
                    
                    if (LoggingFW.isDebugEnabled(debugTag)) {
                        LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
                    }

                    // Resend this messages
                    MailMessage msg = new MailMessage(txRequest);
                    if (!resendMessage(txRequest, msg.getHeaderText())) {
                        	MailUtil.deliverMessage(emptyValue, msg, false);
                    }

                    LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
                    if (LoggingFW.isDebugEnabled(debugTag)) {
                        LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).toString());
                    }
                    
                    if (!files[i].delete()) {
                        LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
                    }
                    entries.remove(files[i].getName());
                    continue;
                    
                } catch (IOException e) {
                    LoggingFW.log(40000, this, e.getMessage());
                } catch (JavaMailWrapperSendException jmwse) {
                	
                	// Do not retry sending this message. This error indicates a permanent problem.
                	
                	if (jmwse.getSeverityLevel() == 1) {
                		entries.remove(files[i].getName());
                		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(files[i]).append(StringDecoder.decode("")).append(jmwse.getMessage()).toString());
                        if (LoggingFW.isDebugEnabled(debugTag)) {
                            LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).append(jmwse.getMessage()).toString());
                        }
                		
	                    // Notify the sender
	                    if (this.notifySender) {
	                    	try {
								sendBounceReport(FileUtil2.readFileToString(files[i]), jmwse.getSmtpReturnCode(), jmwse.getMessage(), files[i].getName());
							} catch (FileNotFoundException e) {
								LoggingFW.log(40000, this, e.getMessage());
							} catch (IOException e) {
								LoggingFW.log(40000, this, e.getMessage());
							}
	                    }

	                    // The file will now be deleted.
	                   
	                    if (!files[i].delete()) {
	                        LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).toString());
	                    }
	                    continue;
                	}
                	
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i]).append(StringDecoder.decode("")).append(te.attempts).append(StringDecoder.decode("")).append(jmwse.getMessage()).toString());

                } catch (Exception e) {
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i]).append(StringDecoder.decode("")).append(te.attempts).append(StringDecoder.decode("")).append(e.getMessage()).toString());
                }

                te.attempts++;
                te.label = files[i].getName();
                te.lastRunMillis = System.currentTimeMillis();
                if (LoggingFW.isDebugEnabled(debugTag)) {
                    LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append(files[i].getName()).append(StringDecoder.decode("")).append(te.attempts).toString());
                }
                entries.put(te.label, te);
            }
        }
        
        if (LoggingFW.isDebugEnabled(debugTag)) {
            LoggingFW.log(10000, debugTag, new StringBuilder(StringDecoder.decode("")).append((System.currentTimeMillis() - ticks)).append(StringDecoder.decode("")).toString());
        }
    }
    
    /**
     * Get singleton reference to this SpoolManager instance
     */
    public static SpoolManager getInstance() {
        if (instance==null) {
            instance = new SpoolManager();
        }
        return instance;
    }

    /**
     * Adds a header line built from the given identifier to the message and
     * attempts a resend in the background. If no identifier is given, this
     * method is called once for each recipient address found in the headers.
     */
    public void enqueueMessage(MailMessage message, String messageIdentifier) {
        if (messageIdentifier != null && messageIdentifier.length() > 0) {
            final String h;
            
        	h = message.getHeaderText();
            if (LoggingFW.isDebugEnabled(this)) {
                LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(h).append(StringDecoder.decode("")).toString());
            }
            String close = MailUtil.encodeText(h);
            String all = new StringBuilder(StringDecoder.decode("")).append(messageIdentifier.trim()).append("\r\n").append(close.trim()).toString();
            message.setHeaders(all);
            if (LoggingFW.isDebugEnabled(this)) {
                LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(all).append(StringDecoder.decode("")).toString());
            }
            retryInBackground(message);
            
        } else {
            // Get the recipient addresses from the headers
			try {
				InternetHeaders headers = new InternetHeaders(FileUtil2.toInputStream(message.getHeaderText()));
				Address[] recipient1 = MailUtil.toAddresses(headers.getHeader(""));
				Address[] recipient2 = null;
				if (recipient1==null) {
					recipient1 = MailUtil.toAddresses(headers.getHeader(""));
					recipient2 = MailUtil.toAddresses(headers.getHeader(""));
				}
				if (recipient1 != null) {
					for (Address addr : recipient1) {
						enqueueMessage(message, ((InternetAddress)addr).getAddress());
					}
				}
				if (recipient2 != null) {
					for (Address addr : recipient2) {
						enqueueMessage(message, ((InternetAddress)addr).getAddress());
					}
				}
			} catch (Exception e) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
        }
    }

    /**
     * Returns a report of the files currently being processed by the scheduler
     */
    @Override
    public String getReport() {
        StringBuffer report = new StringBuffer(4096);

        for (Iterator<TaskEntry> iter = this.entries.values().iterator(); iter.hasNext(); ) {
            TaskEntry e = iter.next();
            report.append(StringDecoder.decode("")).append(e.attempts).append(StringDecoder.decode("")).append(e.label).append(StringDecoder.decode("")).append(FileUtil2.formatDate(e.lastRunMillis)).append("\r\n");
        }
        return report.toString();
    }

    /**
     * Returns the number of messages that are being managed.
     */
    @Override
    public int size() {
        return entries.size();
    }

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public String getName() {
		return StringDecoder.decode("");
	}
}
