/*
 * Keeps a disk-backed queue of raw mail messages and retries their delivery on a background
 * thread. handleRecipients splits a message into one send per recipient, and dispatch sends each
 * on its own thread; a send that throws is written to the queue directory by saveMessage. The
 * worker started by the constructor re-reads the retry settings and calls processQueue, then
 * sleeps for a minute. processQueue skips recently tried files, deletes expired ones, and removes
 * files after success or a permanent failure, with sendNotice writing a status entry and mailing
 * the sender. The entries map, keyed by queued file name, holds attempt counts and times and is
 * shared by the worker and the dispatch threads.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.common.cache.Cacheable;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.mail.test.MailMessage;
import com.velronia.mail.test.MailProcessingException;
import com.velronia.common.mail.transport.MailUtilities;
import com.velronia.common.util.CacheManager;
import com.velronia.util.PatternFileFilter;
import com.velronia.common.util.SequenceCounter;
import com.velronia.common.util.Utilities;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Configuration;
import com.velronia.sradef.config.Environment;
import com.velronia.sradef.relay.mail.MailSettingsFactory;
import com.velronia.wefmanager.settings.DataPreferences;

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
 * Singleton with a private constructor, so the queue directory is prepared and the worker thread
 * started once, on the first getInstance call.
 */
public class MessageQueue implements Cacheable {

	/**
	 * Minimum minutes between two attempts on the same file; the worker overwrites it from
	 * configuration on every pass, with 30 as the default.
	 */
	long retryMinutes = 30;
	/**
	 * Attempt limit checked in processQueue and part of the file lifetime in deleteIfExpired; with
	 * both defaults the lifetime is 60 + 30 * 30 = 960 minutes.
	 */
	long maxAttempts = 30; 
	/**
	 * When true, files that are given up on are passed to sendNotice before deletion; the worker
	 * sets it to the negation of a configuration flag on each pass.
	 */
	boolean keepFailed = false;
	
	
	/**
	 * Path of the status file
	 */
	private static final String statusFilePath = Environment.getInstance().getHomePath() + 
		StringDecoder.decode("");
	
	/**
	 * Singleton pattern
	 */
	private static MessageQueue instance = null;

	/**
	 * Store the status of each entry
	 */
	private HashMap<String, CacheEntry> entries;
	
	/**
	 * Call-site text captured by reset and returned by getKey, or "" while it is null.
	 */
	private String origin;

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public void reset() {
		// Captures the origin before registering, so the CacheManager sees a non-empty key; the
		// constructor calls this once.
		this.origin = Utilities.getOrigin(new Throwable());
		CacheManager.getInstance().register(this);
	}
	
	/**
	 * Source object for the debug-gated log lines in processQueue.
	 */
	private static final Object logTag = "";
	
	/**
	 * Writes the status of an undelivered message to the status file and
	 * sends a notice to its sender
	 * 
	 * @param data the raw message
	 * @param code the server's reply code, or a value below 1 when there is none
	 * @param reason the reason the delivery failed
	 * @param key the name of the queued file
	 */
	private void sendNotice(String data, int code, String reason, String key) {

		String sender = null, header = null;
		String[] headerValues = null;
		MimeMessage mimeMessage;

		// Status data that goes into the status files and
		// also is used to generate the status email message
		Hashtable<Object, Object> info = new Hashtable<Object, Object>(5);

		// The status file is created when missing; the second check returns when creation failed,
		// so nothing is written or mailed.
		File statusFile = new File(statusFilePath);
		if (!statusFile.exists()) {
			Utilities.createFile(statusFile, StringDecoder.decode(""));
		}
		if (!statusFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}

		// The raw message
		MailUtilities mailUtilities = new MailUtilities();
		mimeMessage = mailUtilities.parseMessage(data.getBytes());

		try {
			// A matching value of this header ends the method early, so no status entry and no
			// notice are produced.
			header = mimeMessage.getHeader(StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (MessagingException e) {
			LoggingFW.logException(30000, this, e.getMessage(), e);
		}

		// No notice is sent when this header has the matching value
		if (header != null && header.equalsIgnoreCase(StringDecoder.decode(""))) {
			return;
		}

		try {
			// A missing sender becomes "", and an empty or blank sender ends the method because
			// there is no one to notify.
			sender = (mimeMessage.getSender() != null) ? mimeMessage.getSender().toString() : "";
		} catch (MessagingException e) {
			LoggingFW.logException(30000, this, e.getMessage(), e);
		}

		if (sender == null || sender.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}

		// No notice is sent when this header is present
		try {
			// Any value at all for this header suppresses the notice; a MessagingException here is
			// only logged and processing continues.
			headerValues = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headerValues != null)
				return;
		} catch (MessagingException e) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());

		}

		Address[] to_addresses = null;
		try{
			// Recipients come from a header first, falling back to all recipients of the message;
			// none at all means no notice, and a parse error is logged with the file key.
			to_addresses = MailUtilities.parseAddresses(mimeMessage.getHeader(""));
			if(to_addresses == null)
				to_addresses = mimeMessage.getAllRecipients();
			
			if(to_addresses == null) {
				return;
			}
		}catch (MessagingException f){
			LoggingFW.log(10000, this, StringDecoder.decode("") + key);
			return;
		}
		StringBuffer toHeader = new StringBuffer();
		// A separator goes before every address but the first, so three addresses yield two
		// separators.
		for(int i = 0; i < to_addresses.length; i++){
			if (i != 0) toHeader.append(StringDecoder.decode(""));
			toHeader.append(to_addresses[i].toString());
		}
		// The recipient list goes into the status file
		toHeader.append(StringDecoder.decode(""));
		info.put("", toHeader.toString());
		
		String buff = "";
		// Only positive codes change the reason; processQueue passes -1 for the attempt-limit
		// case, so that reason is kept as given. buff holds the reason plus the code, each listed
		// code adds its own text, 421 and 221 also add the sender's domain, and other positive
		// codes keep buff alone.
		if (code > 0) {
			buff = reason + StringDecoder.decode("") + code + StringDecoder.decode(""); 
			reason = buff;
			if (code == 421) {
				String relay = MailUtilities.extractDomain(sender);
				String sep2 = StringDecoder.decode("");
				
				reason = buff + relay + sep2;
			} else if (code == 450) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 550) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 451) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 452) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 552) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 553) {
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 553) {			
				String sep1 = StringDecoder.decode("");
				reason = buff + sep1;
			} else if (code == 221) {
				String sep1 = StringDecoder.decode("");
				
				String relay = MailUtilities.extractDomain(sender);
				String sep2 = StringDecoder.decode("");
				reason = buff + sep1 + relay + sep2;
			}
		}
		
		info.put(StringDecoder.decode(""), reason);

		// Selected header lines of the original message go into the status file
		StringBuffer buffer = new StringBuffer("");
		try {
			// Each header line is upper-cased and trimmed only for the prefix test; the line
			// appended to the buffer keeps its original form.
			for (Enumeration e = mimeMessage.getAllHeaderLines(); e.hasMoreElements();) {
				String headerLine = (String) e.nextElement();
				String line = headerLine.toUpperCase().trim();
				if (line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))
						|| line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))
						|| line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))
						|| line.startsWith(StringDecoder.decode(""))) {
					buffer.append((StringDecoder.decode("") + headerLine + StringDecoder.decode("")));
				}
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		// A placeholder is stored when no line matched, so the key is always present in the status
		// data.
		if (buffer.length() > 0) {
			info.put(StringDecoder.decode(""), buffer.toString());
		} else {
			info.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// When enabled, the start of the message body goes into the status file
		if (Configuration.getInstance().getBoolean(StringDecoder.decode(""))) {
			String content = MailUtilities.extractBody(mimeMessage);
			// A body longer than 250 characters is cut to its first 250 and gets a suffix; a
			// 400-character body keeps 250, while one of exactly 250 is left as is.
			int maxChar = 250;
			if (content != null && content.length() > maxChar) {
				content = content.substring(0, maxChar);
				String suffix = StringDecoder.decode("");
				content = content + suffix;
			}
			// Hashtable rejects null values with a NullPointerException, so a missing body is
			// stored as "".
			info.put("", content == null ? "" : content);
		} else {
			info.put("", "");
		}
		
		// The status data is written to the status file, and the returned value ends the notice
		// body built below.
		String key1 = Utilities.writeHashtable(statusFilePath, info);

		// Construct a message body from the status file data
		String configValue = Configuration.getInstance().getString(StringDecoder.decode(""), StringDecoder.decode(""));

		// data is reused for the notice text: CRLF-separated lines carrying a configured value and
		// the sender, followed by key1.
		data = StringDecoder.decode("") + "\r\n";
		data += StringDecoder.decode("") + configValue + "\r\n";
		data += StringDecoder.decode("") + "\r\n";
		data += StringDecoder.decode("") + sender + "\r\n";

		data += StringDecoder.decode("") + key1;

		try {
			// The notice goes to the sender; any failure is logged and swallowed, so processQueue
			// carries on with the next file.
			MailUtilities.deliverTo(new MailMessage(data.trim().getBytes()), sender, "");
			LoggingFW.log(10000, this,
					StringDecoder.decode("")
							+ sender + StringDecoder.decode("") + sender
							+ StringDecoder.decode("") + toHeader + StringDecoder.decode("") + (mimeMessage.getSubject() == null ? StringDecoder.decode("") : mimeMessage.getSubject()));
		} catch (Exception e) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("")
					+ sender + StringDecoder.decode("") + toHeader);
		}
	}

	/**
	 * Singleton pattern
	 * 
	 * @return the only instance
	 */
	public static MessageQueue getInstance() {
		// Lazy creation; the first call runs the constructor, which also starts the worker thread.
		if (instance == null)
			instance = new MessageQueue();
		return instance;
	}

	/**
	 * Delete the file if it has stayed in the queue too long
	 * 
	 * @param file
	 * @return true if the file was deleted
	 */
	private boolean deleteIfExpired(File file) {

		if (file.getName() == null)
			return false;

		String name = file.getName();
		
		// The timestamp is the text between the first '-' and the first '.', so a name such as
		// a-5000.b yields 5000; names lacking either character are never expired here.
		int p1 = file.getName().indexOf('-');
		int p2 = file.getName().indexOf('.');
		if (p1 == -1 || p2 == -1)
			return false;

		String time = file.getName().substring(p1 + 1, p2);
		try {
			long tm = Long.parseLong(time);
			// one hour beyond the time needed for all allowed retries
			long lifetime = 60 * 60 * 1000 + ((maxAttempts * retryMinutes) *
											  60 * 1000);
			if (tm < System.currentTimeMillis() - lifetime) {
				String sep1 = StringDecoder.decode("");
				LoggingFW.log(30000, this, sep1 + file.getName()
						+ StringDecoder.decode(""));
				file.delete();
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException f) {
			return false;
		}
	}

	@Override
	public String getFileName() {
		// Descriptive text for the cache manager, built around the number of tracked entries.
		return StringDecoder.decode("") + entries.size() + StringDecoder.decode("");
	}

	@Override
	public String getKey() {
		return origin == null ? "" : origin;
	}

	@Override
	public String getPath() {
		return StringDecoder.decode("");
	}

	/**
	 * Initialize the queue worker to process the queued messages
	 */
	private void startWorker() {
		Runnable runnable = new Runnable() {
			public void run() {
				// Runs forever; settings are read at the top of each pass, so configuration
				// changes apply from the next pass without a restart.
				LoggingFW.log(20000, this, StringDecoder.decode(""));				
				LoggingFW.log(10000, this, StringDecoder.decode(""));				
				LoggingFW.log(10000, this, StringDecoder.decode(""));				
				while (true) {
					retryMinutes = Configuration.getInstance().getInt(
							StringDecoder.decode(""), 30);
					maxAttempts = Configuration.getInstance().getInt(
							StringDecoder.decode(""), 30);
					keepFailed = (!Configuration.getInstance().getBoolean(StringDecoder.decode("")));					
					LoggingFW.log(10000, this, StringDecoder.decode(""));				
					processQueue();
					try {
						// An interrupt during the sleep is ignored and the loop goes on.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Take a message and send it out on a separate thread
	 * 
	 * @param message
	 */
	private void dispatch(MailMessage message) {

		final String temp = message.getText();
		// A message whose text lacks the marker is logged and dropped, neither sent nor queued.
		int p1 = temp.indexOf("");
		
		if (p1 == -1) {
			LoggingFW.logException(40000, this, StringDecoder.decode(""), new Throwable());
			return;
		}

		// The thread gets a fresh message built from the raw content, while temp keeps the text
		// read before the thread starts.
		message = new MailMessage(message.getRawContent());
		
		final MailMessage m = message;
		Runnable runnable = new Runnable() {
			public void run() {
				// Keep a copy of the text so it can be restored before the
				// message is queued again
				String body = m.getText(); 
				try {
					// The relay is tried first, and deliverMessage is the fallback when relaying
					// is disabled or returns false.
					boolean result = forwardMessage(m.getRawContent(), temp); 
	
					if (!result) {
						MailUtilities.deliverMessage("", m, false);
					}
				} catch (Exception e) {

					LoggingFW.log(10000, this, StringDecoder.decode("")
							+ e.getMessage() + StringDecoder.decode(""));

					// The unprocessed message goes into the queue for future
					// retry
					m.setBody(body);
					saveMessage(m);
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Enumerates all of the files in the queue directory and feeds the files into
	 * the messaging system
	 * 
	 */
	final void processQueue() {
		DataPreferences dataPreferences = DataPreferences.getInstance();
		File directory = new File(dataPreferences.resolveDirectoryPath(2));
		LoggingFW.log(10000, this,
				StringDecoder.decode("")
						+ directory.getAbsolutePath());
		// Only names accepted by createFileFilter are considered, the same set that pendingCount
		// counts.
		File files[] = directory.listFiles(createFileFilter());

		long start = System.currentTimeMillis();
		for (int i = 0; i < files.length; i++) {

			CacheEntry entry;
			entry = (CacheEntry) entries.get(files[i].getName());
			// A file tried within the last retryMinutes is skipped; with 30 minutes, an entry
			// stamped 10 minutes ago waits, while one stamped 40 minutes ago is retried.
			if (entry != null && entry.timestamp > System.currentTimeMillis() - (retryMinutes * 60 * 1000)) {
				if (LoggingFW.isDebugEnabled(logTag)){
					LoggingFW.log(10000, logTag, StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("") + retryMinutes + StringDecoder.decode(""));
				}
				continue;
			} else {
				// The expiry check runs only for files that are not skipped, and an expired file
				// is deleted without a notice.
				if (deleteIfExpired(files[i])) {
					if (LoggingFW.isDebugEnabled(logTag)) 
						LoggingFW.log(10000, logTag, StringDecoder.decode("")
									+ files[i].getName() + StringDecoder.decode(""));
					continue; // file expired
				}
				// A file on disk with no entry starts from count 0, since entries live only in
				// memory.
				if (entry == null) {
					entry = new CacheEntry();
				}
			}

			// The test runs before the attempt, so with maxAttempts 30 a file is given up once its
			// count reaches 31.
			if (entry.count > maxAttempts) {
				LoggingFW.log(10000, logTag,
						StringDecoder.decode("") + files[i]
								+ StringDecoder.decode(""));
				// File has been processed too many times.
				// Put a message in the status file
				if (keepFailed) {
					try {
						String content = Utilities
								.readFileAsString(files[i]);
						sendNotice(content, -1, StringDecoder.decode(""), files[i].getName());
					} catch (FileNotFoundException e) {
						LoggingFW.log(40000, this, e.getMessage()); 
					} catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage()); 
					}					
				}

				if (LoggingFW.isDebugEnabled(logTag)) {
					LoggingFW.log(10000, logTag, StringDecoder.decode("")
									+ files[i].getName() + StringDecoder.decode("")
									+ maxAttempts + StringDecoder.decode(""));
				}
				
				// Remove from entries so that we don't build the HashTable
				// greater than needed
				entries.remove(files[i].getName());
				if (!files[i].delete()) {
					LoggingFW.log(30000, this, StringDecoder.decode("")
							+ files[i].getName());
				}
				continue;
			}

			try {
				byte[] bytes = Utilities.readFileBytes(files[i]);

				LoggingFW.log(10000, this, StringDecoder.decode("")
						+ files[i].getName());
				if (LoggingFW.isDebugEnabled(logTag))
					LoggingFW.log(10000, logTag,
							StringDecoder.decode("")
									+ files[i].getName());
				MailMessage message = new MailMessage(bytes);
				
				// On success the file is deleted and its entry dropped; continue skips the count
				// update at the end of the loop.
				boolean result = forwardMessage(bytes, message.getText());

				if (!result) {
					MailUtilities.deliverMessage("", message, false);
				}
				LoggingFW.log(10000, this, StringDecoder.decode("")
						+ files[i].getName());
				if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag, StringDecoder.decode("")
						+ files[i].getName() + StringDecoder.decode(""));
				if (!files[i].delete()) {
					LoggingFW.log(30000, this, StringDecoder.decode("")
							+ files[i].getName());
				}
				entries.remove(files[i].getName());
				continue;
				
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage()); 
				
			} catch(MailProcessingException e){
				// Type 1 is handled as a permanent failure: the entry is dropped, the sender may
				// be notified with the server code, and the file is deleted without further
				// retries.
				if(e.getType() == 1){
					entries.remove(files[i].getName());
					
					LoggingFW.log(10000, this, StringDecoder.decode("") + files[i]
							+ StringDecoder.decode("") + e.getMessage());
					if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag,
							StringDecoder.decode("") + files[i].getName()
									+ StringDecoder.decode("") + e.getMessage());										
					
					if (keepFailed) {
						String content;
						try {
							content = Utilities.readFileAsString(files[i]);
							int code = e.getCode();
							sendNotice(content, code, e.getMessage(), files[i].getName());							
						} catch (FileNotFoundException e1) {
							LoggingFW.log(40000, this, e1.getMessage()); 
						} catch (IOException e1) {
							LoggingFW.log(40000, this, e1.getMessage()); 
						}
					}
					
					if (!files[i].delete()) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + files[i].getName());
					}										
					
					continue;
				}				
				
				// Other MailProcessingException types fall through to the count update and are
				// retried on a later pass.
				LoggingFW.log(10000, logTag, StringDecoder.decode("") + files[i] + StringDecoder.decode("")
						+ entry.count + StringDecoder.decode("") + e.getMessage());
			} catch (Exception f) {
				LoggingFW.log(10000, logTag, StringDecoder.decode("") + files[i] + StringDecoder.decode("")
						+ entry.count + StringDecoder.decode("") + f.getMessage());
			}
			// Mark the message as processed
			entry.count++;
			entry.key = files[i].getName();
			entry.timestamp = System.currentTimeMillis();
			
			if (LoggingFW.isDebugEnabled(logTag)) LoggingFW.log(10000, logTag,
					StringDecoder.decode("") + files[i].getName() + StringDecoder.decode("")
							+ entry.count);
			
			entries.put(entry.key, entry);
		} // for

		if (LoggingFW.isDebugEnabled(logTag))
			LoggingFW.log(10000, logTag,
					StringDecoder.decode("")
							+ (System.currentTimeMillis() - start)
							+ StringDecoder.decode(""));

	}

	@Override
	public String getMimeType() {
		// One CRLF-terminated line per entry with its count, key and formatted time, in HashMap
		// iteration order.
		StringBuffer buff = new StringBuffer(4096);
		for (Iterator iter = entries.values().iterator(); iter.hasNext();) {
			CacheEntry entry = (CacheEntry) iter.next();
			buff.append(StringDecoder.decode("") + entry.count + StringDecoder.decode("")
					+ entry.key + StringDecoder.decode("") + Utilities.formatTime(entry.timestamp)
					+ "\r\n");
		}
		return buff.toString();
	}

	@Override
	public boolean isCompressed() {
		return false;
	}

	/***
	 * Retrieve and return the number of files that are currently in the queue for
	 * processing
	 * 
	 * @return the number of messages pending
	 */
	public int
	pendingCount (){
		DataPreferences dataPreferences = DataPreferences.getInstance();
		File directory = new File (dataPreferences.resolveDirectoryPath(2));
		
		// File.listFiles returns null when the directory is missing or cannot be read, which is
		// reported as 0.
		File files[] = directory.listFiles(createFileFilter());
		
		if (files != null)
			return files.length;
		else 
			return 0;
	}

	@Override
	public void flush() {
	}

	/**
	 * Creates the queue directory if needed, registers the queue and starts
	 * the worker
	 */
	private MessageQueue() {

		// Field initializers have already run, so this logs the defaults of 30 and 30.
		LoggingFW.log(10000, this, StringDecoder.decode("") + retryMinutes + StringDecoder.decode("")
				+ maxAttempts);
		
		// Make sure we have the queue directory
		DataPreferences dataPreferences = DataPreferences.getInstance();
		File directory = new File (dataPreferences.resolveDirectoryPath(2));
		if (!directory.exists()) {
			// mkdir creates only the last path level; failure is logged and construction
			// continues.
			boolean b = directory.mkdir();
			if (!b) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}

		// entries must exist before startWorker, because the worker's first processQueue reads it
		// at once.
		entries = new HashMap();
		reset();
		startWorker();
	}

	/**
	 * Relays the raw message to the addresses found in its header, when enabled
	 * 
	 * @param raw
	 * @return true if the message was relayed
	 */
	private boolean forwardMessage(byte[] raw, String to) {
		// When the configuration flag is off this returns false at once, so callers fall back to
		// deliverMessage.
		if (!Configuration.getInstance().getBoolean("")) return false;		
		
		String[] recipients = null;
		MailUtilities mutil = MailSettingsFactory.createDefaultMailSettings();

		try {
			MimeMessage message =  (MimeMessage)mutil.parseMessage(raw);
			// Each value of this header is parsed into an InternetAddress, and the relay result is
			// returned.
			recipients = message.getHeader("");
			
			InternetAddress[] addresses = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++) {
				addresses[i] = new InternetAddress(recipients[i]);
			}
			return mutil.relay(message, addresses);

		} catch (VelroniaException ex2) {
			// Errors are logged and reported as false, which makes callers use the fallback
			// delivery.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex2.getMessage());
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
		
		return false;
	}

	/**
	 * Dispatches the message to the given recipient, or to each address found
	 * in its headers when no recipient is given
	 */
	public void handleRecipients(MailMessage msg, String rcpt) {
		// With a recipient, the body becomes a line carrying that recipient followed by the
		// decoded headers, and the message is dispatched.
		if (rcpt != null && rcpt.length() > 0) {

			String content = msg.getText();
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + content + StringDecoder.decode(""));
			}

			// dispatch reads the text into an immutable String before its thread starts, so
			// overwriting the body for the next recipient does not change the text an earlier
			// dispatch captured.
			String headers = MailUtilities.decodeHeaders(content);
			
			String body = StringDecoder.decode("") + rcpt.trim() + "\r\n"
					+ headers.trim();
			msg.setBody(body);
			
			if (LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + body + StringDecoder.decode(""));
			}
			
			dispatch(msg);
		} else {
			try {
				InternetHeaders ih = new InternetHeaders(
						Utilities.toInputStream(msg.getText()));
				Address[] recipients = MailUtilities.parseAddresses(ih
						.getHeader(""));
				Address[] ccRecipients = null;

				// When the first header gives no addresses, two other headers are read, and the
				// second of them supplies the extra list handled below.
				if (recipients == null) {
					recipients = MailUtilities.parseAddresses(ih
							.getHeader(""));
					ccRecipients = MailUtilities
							.parseAddresses(ih.getHeader(""));
				}
				if (recipients != null) {
					for (int i = 0; i < recipients.length; i++) {
						InternetAddress rcpt1 = (InternetAddress) recipients[i];
						// Each address recurses with a non-empty recipient, so it takes the
						// single-recipient branch above.
						handleRecipients(msg, rcpt1.getAddress());
					}
				}
				if (ccRecipients != null) {
					for (int i = 0; i < ccRecipients.length; i++) {
						InternetAddress rcpt1 = (InternetAddress) ccRecipients[i];
						handleRecipients(msg, rcpt1.getAddress());
					}
				}

			} catch (Exception e) {
			 
				// Any error while reading the headers is logged, and no recipient is dispatched
				// from this point on.
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	/**
	 * Save a message to the queue 
	 * @param msg
	 * @return the name of the saved file
	 */
	private String saveMessage(MailMessage msg) { 

		// A message without the marker is not saved and "" is returned.
		int p1 = msg.getText().indexOf("");
		if (p1 == -1) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}

		// Generate a name and save
		int num = SequenceCounter.getInstance().increment(StringDecoder.decode(""));
		String filename = num + "" + System.currentTimeMillis() + StringDecoder.decode("");
		File file = new File( 
				DataPreferences.getInstance().resolveDirectoryPath(2), filename);
		Utilities.writeBytes(file, msg.getRawContent());
		SequenceCounter.getInstance().save();

		// Update entries
		CacheEntry entry = new CacheEntry();
		// The entry starts at count 1 with the current time, so processQueue waits retryMinutes
		// before the first retry.
		entry.count = 1;
		entry.key = file.getName();
		entry.timestamp = System.currentTimeMillis();
		entries.put(entry.key, entry);
		
		return filename;
	}

	@Override
	public int getSize() {
		// Counts tracked entries, not files on disk; pendingCount gives the file count.
		return entries.size();
	}

	private PatternFileFilter createFileFilter() {
		// One include pattern, shared by processQueue and pendingCount.
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(StringDecoder.decode(""));
		return filter;
	}

	@Override
	public void shutdown() {
		// Reverses the registration made in reset.
		CacheManager.getInstance().unregister(this);
	}
}
