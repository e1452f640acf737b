/*
 * Receives mail from SMTP delivery workers, screens senders and recipients, and processes each
 * delivered message file on its own background thread. Messages at or above a configured size are
 * scanned when the license check passes. Scanning either splits MIME parts into named files and
 * rewrites the message with a report, or hands the message to an attachment parser and the scan
 * registry. The result is forwarded to recipients through the spool, optionally redirected, and
 * the original file is deleted. getInstance creates one shared instance, and
 * startWorkers/stopWorkers open and close the listeners. A random marker line stops a message from
 * being forwarded twice.
 */
package com.velronia.wefmanager.scan;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailBatch;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.AddressValidator;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.net.mail.EmailAttachmentParser;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.net.smtp.server.DeliveryWorker;
import com.velronia.commons.util.net.smtp.s.MailHandler;
import com.velronia.commons.util.net.smtp.s.TraceLog;
import com.velronia.commons.util.net.smtp.server.TransferAgent;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.FolderPaths;
import com.velronia.wefmanager.util.LicenseChecker2;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/**
 * Passes itself to each DeliveryWorker in startWorkers, so the workers report back to this object.
 */
public class MailScanner implements MailHandler, TransferAgent {

	/**
	 * Null until the first getInstance call, then the same object for the rest of the run.
	 */
	private static MailScanner instance = null;

	/**
	 * Set once by the static block below and stamped into every header built by buildHeader.
	 */
	private static String hostName = null;

	private final static Object logSource = "";

	/**
	 * Each worker is created only when its configured port value is positive; otherwise it stays
	 * null, which stopWorkers checks before stopping.
	 */
	private DeliveryWorker primaryWorker;
	private DeliveryWorker secondaryWorker;
	private DeliveryWorker tertiaryWorker;

	public final static String EMPTY = "";

	/**
	 * Filled once by loadWhitelist in the constructor. screen looks up the lower-cased, trimmed
	 * sender address, so only entries in that form can match. Edits to the file take effect only
	 * when a new instance is built.
	 */
	private Set<String> whitelist = new HashSet<String>();

	/** A random string that marks messages that were already processed. */
	private static final String boundary = FileUtils.randomString(10);

	static {
		// The host is resolved only once. An unknown host leaves the name empty instead of failing
		// class initialisation.
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = EMPTY;
		}
	}

	/**
	 * Private, so the only instance comes from getInstance; the whitelist is read here and nowhere
	 * else.
	 */
	private MailScanner() {
		loadWhitelist();
	}

	/**
	 * The first call also starts the TempDirCleaner singleton and registers the new instance with
	 * TraceLog; later calls skip both and return the same object.
	 */
	public static MailScanner getInstance() {
		if (instance == null) {
			instance = new MailScanner();
			TempDirCleaner.getInstance();
			TraceLog.getInstance().register(instance);
		}
		return instance;
	}

	/**
	 * parseSize yields a negative value when the setting is unusable, and the fallback is then
	 * 5242880 bytes (5 × 1024 × 1024). processFile scans only files at least this long.
	 */
	public long getMaxAttachmentSize() {		
		long t = FileUtils.parseSize(AppConfig.getInstance().getStringValue(EMPTY, EMPTY));
		if (t < 0){
			return 5242880L;
		} else {
			return t;
		} 
	}

	/**
	 * Returns an absolute deadline, not a duration: now plus configured days × 86400000 ms. With
	 * the default of 7 days, that is now + 604,800,000 ms. newScanDirectory puts this number into
	 * the folder name.
	 */
	public long getRetentionTime() {
		return System.currentTimeMillis() + (AppConfig.getInstance().getIntValue(EMPTY, 7) * 86400000L);
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Checks security manager to see if the addressee is known. Otherwise the address validator is asked, if it is
	 * configured.
	 */
	@Override
	public boolean isAllowed(String localPart, String domainPart) {
		// Check security manager
		boolean allowed = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(localPart, domainPart, null) > 0;
		// The address validator is consulted only when the security manager rejects the user and
		// both validator settings are present. Otherwise the security manager's answer stands.
		if (!allowed) {
			String ds = AppConfig.getInstance().getStringValue(EMPTY, EMPTY);
			int user = AppConfig.getInstance().getIntValue(EMPTY, 0);
			if (!ds.isEmpty() && user > 0) {
				allowed = AddressValidator.getInstance().checkAddress(localPart, domainPart);
			}
		}
		return allowed;
	}

	/**
	 * Screens the sender of a message.
	 *
	 * @param sender
	 *            - the sender's address
	 * @param source
	 *            - source
	 * @param selector
	 *            - selector
	 * @return a string is returned if message is to be discarded, null otherwise
	 */
	@Override
	public String screen(String selector, String source, String sender) {
		// If
		// 1) the email screener is off
		if (AppConfig.getInstance().getBooleanValue(EMPTY)) {
			return null;
		}
		// 2) the sender is in the global whitelist
		if ((source = MailUtil.extractAddress(sender)) != null && source.length() > 0 && whitelist.contains(source.toLowerCase().trim())) {
			// The source argument is overwritten here with the address extracted from sender, so
			// its passed value is never read.
			return null;
		}
		// 3) or a selector is given
		if (selector != null && selector.trim().length() != 0) {
			return null;
		}

		// Reached only when screening is on, the sender is not whitelisted and no selector was
		// given. Verification runs only for mode values 0 and 1, and mode 1 passes true for the
		// third argument. Any other mode, a false result or a validator error falls through to the
		// discard string.
		String ds = AppConfig.getInstance().getStringValue(EMPTY, EMPTY);
		int user = AppConfig.getInstance().getIntValue(EMPTY, 0);
		int reus = AppConfig.getInstance().getIntValue(EMPTY, 0);
		if (!ds.isEmpty() && user > 0 && (reus == 0 || reus == 1)) {
			try {
				boolean both = reus == 1;
				if (AddressValidator.getInstance().verifyAddress(sender, EMPTY, both) == true) {
					return null;
				}
			} catch (VelroniaException e) {
				// A validator exception is logged and then treated like a failed verification.
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
		}

		// Discard the message for all other cases.
		return StringDecoder.decode("");
	}

	/**
	 * Handles a message
	 */
	@Override
	public String handleMessage(String id, String messageId, String sender, final List<String> recipients, String commands, byte[] content) {
		// The content holds the name of the message file
		final File messageFile = new File(new String(content));
		// The content bytes are turned into a path with the platform default charset. Final copies
		// are needed for the anonymous Runnable below.
		final String mid = messageId;
		final String sdr = sender;
		// Copy the recipient list
		final List<String> list = new ArrayList<String>(recipients.size());
		// The copy keeps the background thread independent of any later change the caller makes to
		// its own list.
		list.addAll(recipients);
		// Log the file length and process the message in the background
		LoggingFW.log(10000, this, StringDecoder.decode("") + messageFile.length() + StringDecoder.decode("") + FileUtil2.formatSize(messageFile.length()));
		Runnable r = new Runnable() {
			@Override
			public void run() {
				MailScanner.this.processFile(mid, sdr, list, messageFile);
			}
		};
		// The method returns without waiting for processFile, so nothing that happens during
		// processing reaches the caller.
		Thread ds = new Thread(r);
		ds.start();
		return null;
	}

	/**
	 * Scans a mail message contained in a file, either attachment by attachment or as a whole, and archives the
	 * output folder.
	 *
	 * @param sender
	 * @param messageFile
	 *            -- the file that contains the mail message.
	 * @return the scan result
	 */
	public ScanResult scanFile(String sender, File messageFile) {
		// Sanity check, just in case
		if (messageFile == null) {
			// A null file gets a fresh result in STATE_INIT with attached false, and no scan
			// directory is created.
			return new ScanResult();
		}

		LoggingFW.log(10000, logSource, StringDecoder.decode(""));

		// Get the retention time and the output directory create it
		long retention = getRetentionTime();
		// One new directory per request. It is created under the same base folder that
		// getOrCreateFolder(1) below refers to.
		File outputDir = newScanDirectory(retention);

		LoggingFW.log(10000, logSource, StringDecoder.decode("") + retention + StringDecoder.decode("") + outputDir);

		FolderPaths.getInstance().getOrCreateFolder(1);

		ScanResult scanResult = null;

		// The configuration flag chooses the MIME-splitting path over the parser path. Both always
		// return a non-null result, which the log line after archiving relies on.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			LoggingFW.log(10000, logSource, StringDecoder.decode(""));

			scanResult = extractAttachments(messageFile, outputDir, retention, sender);
		} else {
			LoggingFW.log(10000, logSource, StringDecoder.decode(""));

			scanResult = scanMessage(messageFile, outputDir, retention, sender);
		} 

		LoggingFW.log(10000, logSource, StringDecoder.decode(""));

		// Archive the scan request
		archiveInBackground(outputDir);

		LoggingFW.log(10000, logSource, scanResult.attached ? StringDecoder.decode("") : StringDecoder.decode(""));

		return scanResult;
	}

	/**
	 * Archives the output folder in a background thread, unless archiving is turned off.
	 *
	 * @param dir
	 */
	private void archiveInBackground(File dir) {

		// A true flag turns archiving off entirely.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			return;
		}

		// Rather than archiving inline, start a thread and archive in background
		final File theDir = dir;

		// The archive is written to a temp file first and moved to its final name only after
		// extractAll returns. That name is the directory path followed by LinkRegistry.SEPARATOR
		// and the current time. Failures are only logged, because this runs after scanFile has
		// already returned.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Evaluate the name and file
					File metaFile = new File(theDir.getAbsolutePath() + "" + LinkRegistry.SEPARATOR + System.currentTimeMillis() + StringDecoder.decode(""));
					File zipFile = TempFileManager.getInstance().newTempFile(StringDecoder.decode(""));
					ArchiveUtil.extractAll(theDir.getAbsolutePath(), zipFile.getAbsolutePath());
					FileInfoPrinter.createFileOperations().moveFile(zipFile, metaFile);
					LoggingFW.log(20000, this, StringDecoder.decode("") + theDir);
				} catch (Exception e) {
					LoggingFW.log(40000, logSource, StringDecoder.decode("") + theDir + StringDecoder.decode("") + e.getMessage());
				}
			}
		};
		Thread ds = new Thread(r);
		ds.start();
	}

	/**
	 * Splits the message on its MIME boundary with mimepull, moves each named part into outputDir
	 * and rewrites the message without those parts. Resulting states: MISSING, NO_BOUNDARY,
	 * NO_PARTS, CLEAN when no part yields a usable file, DONE when at least one was saved, and
	 * ERROR on any exception. The id argument receives the sender from scanFile.
	 */
	private ScanResult extractAttachments(File messageFile, File outputDir, long retention, String id) {
		ScanResult scanResult = new ScanResult();

		try {
			if (!messageFile.exists()) {
				scanResult.state = ScanResult.STATE_MISSING;
				return scanResult;
			}

			// Get the boundry text
			BoundaryLocator r = new BoundaryLocator();
			String bl = r.extractBoundary(messageFile);
			if (bl == null || bl.length() == 0) {
				scanResult.state = ScanResult.STATE_NO_BOUNDARY;
				return scanResult;
			}

			// Parse the messages and get the attachments
			InputStream inputMessage = new FileInputStream(messageFile);
			MIMEConfig c = new MIMEConfig();
			// Eager parsing makes mimepull read all parts up front before they are moved one by
			// one.
			c.setParseEagerly(true);
			MIMEMessage message = new MIMEMessage(inputMessage, bl, c);
			List<MIMEPart> attachments = message.getAttachments();

			if (attachments == null || attachments.size() == 0) {
				scanResult.state = ScanResult.STATE_NO_PARTS;
				return scanResult;
			}

			// Setup the array that specifies if an indexed part is a part of the message body or an attachment
			int[] bodyParts = new int[attachments.size()];

			// For each part found...
			for (int i = 0; i < attachments.size(); i++) {
				// Start with this being a part of the body
				bodyParts[i] = 1;

				// Get the attachment name and content encoding
				String attachmentName = getPartName(attachments.get(i), true);
				// Each bodyParts slot matches the part's position. That position is the order in
				// which rewriteMessage meets boundary lines: 1 keeps the part's lines and 0 drops
				// them.
				String enc = getHeaderValue(EMPTY, attachments.get(i));

				// Create an attachment file name from the last segment of the name
				File at = null;
				if (attachmentName != null && attachmentName.length() > 0) {
					// attachmentFile can still return null, and the part then stays in the body
					// like an unnamed one.
					at = attachmentFile(outputDir, attachmentName);
				}

				// If the attachment has a name...
				if (at != null) {
					// Move the part to it
					attachments.get(i).moveTo(at);
					// Close it
					attachments.get(i).close();
					// The encoding check runs only after the part has been moved and closed, so
					// reencodeFile rewrites the saved file in place.
					if (enc != null && enc.equalsIgnoreCase(EMPTY)) {
						reencodeFile(at);
					}
					// Now, set it to be an attachment
					bodyParts[i] = 0;
					scanResult.attached = true;
					scanResult.attachedFiles.add(at);
				} else {
					// A part without a name stays a body part
					attachments.get(i).close();
				}
			}

			inputMessage.close();

			// The message is rewritten only when something was pulled out; otherwise the original
			// file stays as it is and is reported CLEAN.
			if (scanResult.attached) {
				scanResult.outputFile = rewriteMessage(messageFile, bodyParts, bl, scanResult, outputDir, retention, id);
				scanResult.state = ScanResult.STATE_DONE;
			} else {
				scanResult.state = ScanResult.STATE_CLEAN;
			}
			return scanResult;

		} catch (Exception mx) {
			LoggingFW.log(40000, this, mx.getMessage());
			scanResult.state = ScanResult.STATE_ERROR;
		}
		return scanResult;
	}

	/**
	 * Keeps only the text after the last slash or backslash. For example, "C:\tmp\x.doc" gives
	 * "x.doc" and "dir/" gives an empty name, so null is returned. The canonical parent must also
	 * equal dir: a base of ".." resolves to dir's parent, whose own parent differs from dir, so
	 * null is returned.
	 */
	private File attachmentFile(File dir, String name) throws IOException {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.length() == 0) {
			return null;
		}
		File f = new File(dir, base);
		File parent = f.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(dir.getCanonicalFile())) {
			return null;
		}
		return f;
	}

	/**
	 * The recipients list holds the attachment names collected by scanMessage. Each name becomes a
	 * File under outputDir so the scanner and templates can report them.
	 */
	private boolean scanWithEngine(File tmpFile, File outputDir, long retention, String id, ScanResult scanResult, EmailAttachmentParser m_mp, List<String> recipients, MailBatch batch)
			throws IOException, MessagingException {
		
			List<File> emails = new ArrayList<File>();
			
			for (int i = 0; i < recipients.size(); i++) {
				scanResult.attachedFiles.add(new File(outputDir, recipients.get(i)));
			}

		// Switch to the scanner
		String strFileNames[] = runScanOnParts(scanResult, outputDir, retention, id, StringDecoder.decode(""), "");

		// runScanOnParts returns two rendered templates: clean first, then dirty.
		boolean configFlag = AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));

		// Check the configuration option.
		if (AppConfig.getInstance().getBooleanValue("")) {
			// This JVM-wide system property is read back by isBodyPropertySet, so it affects every
			// later check, not only this message.
			System.setProperty(StringDecoder.decode(""), "");
		} else {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		File messageFile = null;
		
		// Batch state 1 makes the parser extract attachments and use both templates; any other
		// state saves them with the clean template only. The emails list is handed over empty.
		if (batch.getState() == 1) {
			messageFile = m_mp.extractAttachments(tmpFile, outputDir, emails, strFileNames[0], strFileNames[1], configFlag, true);
		} else {
		    messageFile = m_mp.saveAttachments(tmpFile, outputDir, emails, strFileNames[0], true, batch);
		}

		// A null file from the parser means nothing was produced, and the result becomes NO_PARTS
		// with attached left false.
		if (messageFile == null) {
			scanResult.state = ScanResult.STATE_NO_PARTS;
			return false;
		}

		scanResult.attached = true;
		scanResult.state = ScanResult.STATE_DONE;
		scanResult.outputFile = messageFile;

		return true;
	}

	/**
	 * Reads the message, prepends a header block and queues it for each recipient. A message
	 * without header text, or one already carrying the marker line, is logged and skipped. This
	 * skip stops a message from being forwarded again in a loop.
	 */
	private void forwardMessage(File original, File file, final String sender, String ipAddr, List<String> recipients) {
		MailMessage mail;
		try {
			mail = new MailMessage(original);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}

		String headernotext = mail.getHeaderText();
		if (headernotext == null || headernotext.trim().length() == 0) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + sender);
			return;
		}

		// The marker is trimmed because getBoundaryLine ends with CRLF, which need not match how
		// the header text stores line ends.
		if (headernotext.indexOf(getBoundaryLine().trim()) >= 0) {
			// The message carries the marker line already
			LoggingFW.log(30000, this, StringDecoder.decode("") + sender + StringDecoder.decode("") + headernotext);
			return;
		}

		// Build the start portion
		String headerextra = buildHeader(sender, ipAddr == null || ipAddr.trim().length() == 0);

		// Append
		headernotext = headerextra + headernotext;

		// Set the header text
		mail.setHeaders(headernotext);

		// When file is set, trusted recipients get file instead of the modified message. The
		// recursive call passes null for file, so the recursion goes only one level deep.
		for (int i = 0; i < recipients.size(); i++) {
			String address = recipients.get(i);
			if (file != null && isTrustedSender(address)) {
				// Send the other file to a member of the trusted list
				ArrayList<String> trusted = new ArrayList<String>();
				trusted.add(address);
				forwardMessage(file, null, sender, ipAddr, trusted);
			} else {
				// Queue the message
				SpoolManager.getInstance().enqueueMessage(mail, address);
			}
		}

	}

	/**
	 * Forwards the message to the addresses of the configured redirect list, if the list is set and one of the
	 * recipients matches the configured patterns (or no patterns are set).
	 */
	private boolean redirectMessage(File messageFile, String sender, List<String> recipients) {
		// Returns false without forwarding when the message is gone, the config file is missing or
		// the target property is empty. Patterns are lower-cased and checked against every
		// recipient; with no patterns, every message is redirected. processFile ignores the return
		// value.
		if (!messageFile.exists()) {
			return false;
		}
		File txt = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (!txt.exists()) {
			return false;
		}
		Properties props = FileUtils.loadProperties(txt);
		String target = props.getProperty("");
		if (target == null || target.length() == 0) {
			return false;
		}
		String patterns = props.getProperty(StringDecoder.decode(""));
		if (patterns != null && patterns.length() > 0) {
			boolean matched = false;
			Tokenizer t = new Tokenizer(patterns, StringDecoder.decode(""));
			for (int i = 0; i < t.countTokens(); i++) {
				String pat = t.getToken(i).toLowerCase().trim();
				for (int k = 0; k < recipients.size(); k++) {
					if (RegexUtils.containsMatch(recipients.get(k), pat)) {
						matched = true;
						break;
					}
				}
			}
			if (!matched) {
				return false;
			}
		}
		List<String> list = FileUtil2.splitList(target);
		forwardMessage(messageFile, null, sender, StringDecoder.decode(""), list);
		return true;
	}

	/**
	 * Runs a second scan on the saved parts and uses the clean template text as the body. The
	 * block starts with the boundary line, then two fixed lines, a blank line and the report, and
	 * rewriteMessage appends it after the kept parts.
	 */
	private String buildReport(String bl, ScanResult scanResult, File outputDir, long retention, String id) {
		String attachment[] = runScanOnParts(scanResult, outputDir, retention, id, StringDecoder.decode(""), "");
		StringBuffer sb = new StringBuffer(EMPTY);
		sb.append(bl).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		sb.append("\r\n");
		sb.append(attachment[0]).append("\r\n");
		return sb.toString();
	}

	/**
	 * Builds the header block that is prepended to a forwarded message.
	 *
	 * @param to
	 * @param empty
	 * @return
	 */
	private String buildHeader(String to, boolean empty) {
		// MailDateFormat writes the current time in the RFC 822 date form used in mail headers.
		// The block consists of the prefix, the recipient, the host, the date with CRLF and the
		// marker line. When the empty flag is set, an extra text follows.
		MailDateFormat df = new MailDateFormat();
		String date = df.format(new Date(System.currentTimeMillis()));

		// Build the header
		StringBuffer sb = new StringBuffer(StringDecoder.decode(""));
		String atta = EMPTY;
		if (empty) {
			atta = StringDecoder.decode("");
		}
		sb.append(to).append(StringDecoder.decode(""));
		sb.append(hostName).append(StringDecoder.decode(""));
		sb.append(date).append("\r\n");
		sb.append(getBoundaryLine());
		sb.append(atta);

		return sb.toString();
	}

	/**
	 * The marker line that forwardMessage later searches for: a fixed prefix, the random boundary
	 * and CRLF.
	 */
	private String getBoundaryLine() {
		StringBuffer sb = new StringBuffer(StringDecoder.decode(""));
		sb.append(boundary).append("\r\n");
		return sb.toString();
	}

	/**
	 * Runs in order: license check, size check, optional scan, forward, redirect, delete. With the
	 * default threshold, a 6,000,000-byte file from an entitled request is scanned, while a
	 * 1,000,000-byte file is forwarded unchanged. A failed license check only logs and forwards
	 * without scanning.
	 */
	private String processFile(String sender, String subject, List<String> recipients, File file) {
		if (!file.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath());
			return StringDecoder.decode("");
		}

		// Ensure that the license is current
		LicenseChecker2 checker = new LicenseChecker2();
		boolean entitled = checker.isAuthorized(subject, recipients);
		if (!entitled) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + subject);
		}

		// If the file is big enough, scan it
		ScanResult scanResult = null;
		if (file.length() >= getMaxAttachmentSize() && entitled) {
			// Run the scan and wait
			scanResult = scanFile(sender, file);
			// Forward the message
			if (!scanResult.attached) {
				forwardMessage(file, null, sender, subject, recipients);
			} else {
				// The scanned output goes to normal recipients, and the unscanned original is
				// passed along for trusted ones. The output file is deleted right after queuing.
				forwardMessage(scanResult.outputFile, file, sender, subject, recipients);
				scanResult.outputFile.delete();
			}
		} else {
			// No need to scan it. Just forward it.
			forwardMessage(file, null, sender, subject, recipients);
		}

		// Redirect runs before the delete because it re-reads the original file and returns early
		// when the file no longer exists.
		redirectMessage(file, sender, recipients);

		// Delete the original file
		LoggingFW.log(10000, this, StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + file.length());
		file.delete();

		return null;
	}

	/**
	 * The properties file is read on every call, so edits take effect without a restart. The first
	 * pattern that matches the address returns true; a missing file or empty property gives false.
	 */
	private boolean isTrustedSender(String fromEmail) {
		File txt = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (!txt.exists()) {
			return false;
		}
		Properties props = FileUtils.loadProperties(txt);
		String val = props.getProperty(StringDecoder.decode(""));
		if (val == null || val.length() == 0) {
			return false;
		}
		boolean found = false;
		Tokenizer t = new Tokenizer(val, StringDecoder.decode(""));
		for (int i = 0; i < t.countTokens(); i++) {
			String pat = t.getToken(i).toLowerCase().trim();
			if (RegexUtils.containsMatch(fromEmail, pat)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Replaces runs of spaces, tabs and carriage returns with a single space and drops line feeds.
	 */
	public String collapseWhitespace(String s) {
		// Line feeds are skipped without resetting the flag. "a \r\n\tb" becomes "a b", and "a\nb"
		// becomes "ab".
		StringBuffer out = new StringBuffer();

		boolean last_was_space = false;
		for (int k = 0; k < s.length(); ++k) {
			char current = s.charAt(k);
			switch (current) {
				case ' ':
				case '\r':
				case '\t':
					if (!last_was_space)
						out.append(' ');
					last_was_space = true;
					break;
				case '\n':
					break;
				default:
					out.append(s.charAt(k));
					last_was_space = false;
			}
		}
		return out.toString();
	}

	/**
	 * Each of the three blocks starts a worker only when its port setting is above 0, the default
	 * being -1. A blank directory setting becomes null. TLS is turned off on the primary worker
	 * only when its setting exists and is not true.
	 */
	public void startWorkers() {
		{
			int PRIMARY = AppConfig.getInstance().getIntValue("", -1);
			if (PRIMARY > 0) {
				String dir = AppConfig.getInstance().getStringValue("");
				if (dir.trim().length() == 0) {
					dir = null;
				}
				primaryWorker = new DeliveryWorker();

				if (AppConfig.getInstance().isConfigured("")) {
					if (AppConfig.getInstance().getBooleanValue("") != true) {
						primaryWorker.setTlsEnabled(false);
					}
				}
				primaryWorker.start(PRIMARY, dir, this);
			}
		}
		{
			int SECONDARY = AppConfig.getInstance().getIntValue("", -1);
			if (SECONDARY > 0) {
				String dir = AppConfig.getInstance().getStringValue("");
				if (dir.trim().length() == 0) {
					dir = null;
				}
				secondaryWorker = new DeliveryWorker();
				secondaryWorker.start(SECONDARY, dir, this);
			}
		}
		{
			int TERTIARY = AppConfig.getInstance().getIntValue("", -1);
			if (TERTIARY > 0) {
				String dir = AppConfig.getInstance().getStringValue("");
				if (dir.trim().length() == 0) {
					dir = null;
				}
				tertiaryWorker = new DeliveryWorker(true);
				tertiaryWorker.start(TERTIARY, dir, this);
			}
		}
	}

	/**
	 * Workers that were never started are null and are skipped.
	 */
	public void stopWorkers() {
		if (primaryWorker != null) {
			primaryWorker.stop();
		}
		if (secondaryWorker != null) {
			secondaryWorker.stop();
		}
		if (tertiaryWorker != null) {
			tertiaryWorker.stop();
		}
	}

	// Decodes the file line by line and replaces it with the result
	private void reencodeFile(File file) throws IOException {
		// FileReader uses the platform charset, and readLine strips line ends, so only the decoded
		// bytes of each line reach the output. Delete and rename failures are logged, not thrown,
		// so the caller carries on either way.
		FileReader rdr = new FileReader(file);
		LineNumberReader input = new LineNumberReader(rdr);

		File output = File.createTempFile(EMPTY, null);
		FileOutputStream writer = new FileOutputStream(output);

		String line = null;

		while ((line = input.readLine()) != null) {
			byte[] decoded = ByteCodec.decode(line.toCharArray());
			writer.write(decoded);
		}

		writer.close();
		rdr.close();

		if (!file.delete()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath());
		}
		if (!output.renameTo(file)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + output.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath());
		}
	}

	/**
	 * Copies the message line by line, switching on each exact boundary line. For example, with
	 * bodyParts {1, 0}: lines before the first boundary are kept, the first part is kept, and the
	 * second part is dropped together with its own boundary line. Boundaries beyond the array
	 * length keep their lines. The report and a closing boundary are then appended.
	 */
	private File rewriteMessage(File messageFile, int[] bodyParts, String bl, ScanResult scanResult, File outputDir, long retention, String id) throws IOException {
		FileReader rdr = new FileReader(messageFile);
		LineNumberReader input = new LineNumberReader(rdr);

		File output = File.createTempFile(StringDecoder.decode(""), null);
		FileOutputStream writer = new FileOutputStream(output);

		String line = null;
		// Determine if this is a body part that should go straight into the final message
		int cur = -1;
		boolean isBodyPart = true;
		// Write out the message lines
		while ((line = input.readLine()) != null) {
			// Check to see if this is the bl and, if it is, advance
			if (line.equals(EMPTY + bl)) {
				// First time through this is -1 + 1 = 0
				cur++;
				if (cur < bodyParts.length) {
					isBodyPart = bodyParts[cur] == 1;
				} else {
					isBodyPart = true;
				}
			}
			// If this is a body line, write it out.
			if (isBodyPart) {
				writer.write(line.getBytes());
				writer.write("\r\n".getBytes());
			}
		}

		rdr.close();
		// Write out the report
		String report = buildReport(bl, scanResult, outputDir, retention, id);
		String postScript = StringDecoder.decode("") + bl + "" + "\r\n";
		writer.write((report + postScript).getBytes());
		writer.close();

		// The temp file would be removed at JVM exit if still present, but processFile already
		// deletes it after forwarding.
		output.deleteOnExit();

		return output;
	}

	/**
	 * Null or empty input returns EMPTY without scanning. The parent folder of the first file is
	 * taken as the scan directory, and only the clean template text is returned.
	 */
	public String scanAttachmentGroup(List<File> attachments, String sender, String timestamp, String retention) {
		if (attachments == null || attachments.size() == 0) {
			return EMPTY;
		}
		// Construct a basic scanResult
		ScanResult scanResult = new ScanResult();
		scanResult.attachedFiles.addAll(attachments);
		
		String strResult;
		
		{
			long retentionInMillis = getRetentionTime();
			File dir = attachments.get(0).getParentFile();
			String strFiles[] = runScanOnParts(scanResult, dir, retentionInMillis, sender, timestamp, retention);
			strResult = strFiles[0];
		} 
		return strResult;
	}

	@Override
	public void logInfo(String msg) {
		// Info and debug messages share level 10000; only reportError logs at 40000.
		LoggingFW.log(10000, EMPTY, msg);
	}

	@Override
	public void logDebug(String msg) {
		LoggingFW.log(10000, EMPTY, msg);
	}

	@Override
	public void reportError(String msg) {
		LoggingFW.log(40000, this, msg);
	}

	@Override
	public boolean isBodyPropertySet() {
		// True only when the flag is set and the system property written by scanWithEngine holds
		// the compared value.
		if (AppConfig.getInstance().getBooleanValue("")
				&& System.getProperty(StringDecoder.decode("")) != null
				&& System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return true;
		}
		return false;
	}

	public File newScanDirectory(long retention) {
		// The folder name is the retention deadline followed by a random number from
		// FileUtils.randomInt(100, 10000000). For example, a deadline of 1000 and random 4821 give
		// ".../10004821/". mkdirs also creates any missing base folders.
		String r = EMPTY + FileUtils.randomInt(100, 10000000);
		File newDir = new File(FolderPaths.getInstance().getFolderPath(1) + FileUtil2.FILE_SEPARATOR + retention + EMPTY + r + FileUtil2.FILE_SEPARATOR);
		newDir.mkdirs();
		return newDir;
	}

	/**
	 * Loads the clean and dirty templates from the config folder. A missing, blank or unreadable
	 * template is replaced by the built-in default, which is also written back to disk,
	 * overwriting a file that failed to read. Results, the joined rejected names and the formatted
	 * retention date are filled in. Returns {clean, dirty}.
	 */
	public String[] renderTemplates(String results, long retention, List<String> rejected) {
		File cleanTemplateTextFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		File dirtyTemplateTextFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));

		// Grab the templates from the disk if there are there
		String strCleanTemplate2 = null;
		String strDirtyTemplate2 = null;

		if (cleanTemplateTextFile.exists()) {
			try {
				strCleanTemplate2 = FileUtils.readFileAsString(cleanTemplateTextFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		// Set and store code defaults if the template is missing or empty
		if (strCleanTemplate2 == null || strCleanTemplate2.trim().length() == 0) {
			strCleanTemplate2 = StringDecoder.decode("");
			FileUtils.writeFile(cleanTemplateTextFile, strCleanTemplate2);
		}

		if (dirtyTemplateTextFile.exists()) {
			try {
				strDirtyTemplate2 = FileUtils.readFileAsString(dirtyTemplateTextFile);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		// Set and store code defaults if the template is missing or empty
		if (strDirtyTemplate2 == null || strDirtyTemplate2.trim().length() == 0) {
			strDirtyTemplate2 = StringDecoder.decode("");
			FileUtils.writeFile(dirtyTemplateTextFile, strDirtyTemplate2);
		}

		// Now, put the parameter values into a hashtable.
		Hashtable<String, String> mappings = new Hashtable<String, String>();
		mappings.put(StringDecoder.decode(""), results);
		mappings.put(StringDecoder.decode(""), StringDecoder.decode("") + FileUtil2.join(rejected, StringDecoder.decode("")));
		mappings.put(StringDecoder.decode(""), FileUtils.formatDate(retention));

		// Build the clean template
		String strCleanTemplate = FileUtils.resolvePlaceholders(strCleanTemplate2, mappings, StringDecoder.decode(""));

		// Build the unclean template
		mappings.put(StringDecoder.decode(""), StringDecoder.decode("") + FileUtil2.join(rejected, StringDecoder.decode("")));
		String strDirtyTemplate = FileUtils.resolvePlaceholders(strDirtyTemplate2, mappings, StringDecoder.decode(""));

		return new String[] { strCleanTemplate, strDirtyTemplate };
	}

	/**
	 * Wraps LinkRegistry.requestScan. A VelroniaException is logged and replaced by a fallback
	 * string, so callers never see the exception.
	 */
	private String runScanner(String attachments[], File inputDir, long retention, String senderAddress, String flagForWhoIsNextInChain, String sandboxRunPath) {
		String strResult = EMPTY;

		try {
			strResult = LinkRegistry.getInstance().requestScan(flagForWhoIsNextInChain, //
					inputDir.getAbsolutePath(), //
					attachments, //
					false, //
					true, //
					retention, //
					senderAddress, //
					sandboxRunPath, //
					"", //
					"", //
					"", //
					false //
					);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			strResult = "";
		}

		return strResult;
	}

	/**
	 * Standalone run: every matching file in one folder goes through scanMessage, results are
	 * printed, and DONE outputs are renamed into dir. The retention deadline is now + 10,000,000
	 * ms, about 2.8 hours. The folders are cleaned and the JVM exits at the end.
	 */
	public static void main(String args[]) {

		File bounceDir = new File(StringDecoder.decode(""));
		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludePattern(StringDecoder.decode(""));
		File files[] = bounceDir.listFiles(fnf);
		
		File dir = new File(StringDecoder.decode(""));
		for (int i = 0; i < files.length; i++) {
			long retention = System.currentTimeMillis() + ((long) 10 * 1000 * 1000);
			ScanResult scanResult = getInstance().scanMessage(files[i], dir, retention, "");
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + files[i].getAbsolutePath());
			System.out.println(scanResult.toString());

			File outputFile = new File(dir, files[i].getName());
			if (scanResult.attached && scanResult.state == ScanResult.STATE_DONE) {
				scanResult.outputFile.renameTo(outputFile);
			}
		}
		FileUtils.deleteFolder(new File(StringDecoder.decode("")));
		FileUtil2.deleteFiles(StringDecoder.decode(""), "");
		
		System.exit(0);
	}

	/**
	 * Collects attachment names with the parser; none means CLEAN. Otherwise scanWithEngine sets
	 * the final state itself, which is why its boolean result is not used. Any exception gives
	 * ERROR.
	 */
	private ScanResult scanMessage(File messageFile, File outputDir, long retention, String senderAddress) {
		// Construct a basic scanResult. This is the return info packet.
		ScanResult scanResult = new ScanResult();

		try {
			if (!messageFile.exists()) {
				scanResult.state = ScanResult.STATE_MISSING;
				return scanResult;
			}
			// Parse the message and get the attachment names
			EmailAttachmentParser m_mp = new EmailAttachmentParser();
			List<String> attachments = new ArrayList<String>();
			MailBatch batch = new MailBatch() ;

			m_mp.collectAttachments(messageFile, attachments, batch);

			if (attachments.size() == 0) {
				scanResult.state = ScanResult.STATE_CLEAN;
				return scanResult;
			}

			scanWithEngine(messageFile, outputDir, retention, senderAddress, scanResult, m_mp, attachments, batch);
			return scanResult;
		
		} catch (Exception mx) {
			LoggingFW.log(40000, this, mx.getMessage());
			scanResult.state = ScanResult.STATE_ERROR;
		}
		return scanResult;
	}
	

	/**
	 * Passes the names of the attached files to the scanner and renders both templates, using the
	 * HTML-escaped names as the rejected list. Returns the two-element array from renderTemplates.
	 */
	private String[] runScanOnParts(ScanResult scanResult, File destination, long retention, String senderAddress, String scanner, String sandboxRunPath) {
		String strParts[] = new String[scanResult.attachedFiles.size()];
		for (int i = 0; i < scanResult.attachedFiles.size(); i++) {
			strParts[i] = scanResult.attachedFiles.get(i).getName();
		}
		String strResult = runScanner(strParts, destination, retention, senderAddress, scanner, sandboxRunPath);
		
		String strNodes[] = renderTemplates( strResult, retention, scanResult.getFileNames(true) ); 
		
		return strNodes;
	}

	/**
	 * Null input is logged and returns null. The folder passed to the scanner is the parent of the
	 * last file in the list.
	 */
	public String scanFiles(List<File> files, long retention, String senderAddress) {
		if (files == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return null;
		}
		File outputDir = null;
		String strAttachments[] = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			strAttachments[i] = files.get(i).getName();
			// All attachments are expected in the same folder
			outputDir = files.get(i).getParentFile();
		}
		return runScanner(strAttachments, outputDir, retention, senderAddress, StringDecoder.decode(""), "");
	}

	/**
	 * A missing file leaves the whitelist empty, so only the other screen rules can let a sender
	 * through.
	 */
	private void loadWhitelist() {
		File txt = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (!txt.exists()) {
			return;
		}
		FileUtil2.loadLines(whitelist, txt, true);
	}

	/**
	 * Returns the first value of the named header, or null when the header is absent or has no
	 * values.
	 */
	private String getHeaderValue(String header, MIMEPart part) {
		List<String> hdrs = part.getHeader(header);
		if (hdrs == null) {
			return null;
		} else {
			if (hdrs.size() > 0) {
				return hdrs.get(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * Takes the name parameter from the content disposition first and falls back to the content
	 * type. decodeText turns RFC 2047 encoded words into plain text. Parse and charset errors are
	 * logged and give null, so the part stays in the body.
	 */
	private String getPartName(MIMEPart part, boolean decode) {
		List<String> hdrs = part.getHeader(EMPTY);
		String name = null;
		try {
			if (hdrs != null && hdrs.size() != 0) {
				ContentDisposition disp = new ContentDisposition(hdrs.get(0));
				name = disp.getParameter(EMPTY);
			}
			if (name == null) {
				hdrs = part.getHeader(EMPTY);
				if (hdrs != null && hdrs.size() != 0) {
					ContentType ct = new ContentType(hdrs.get(0));
					name = ct.getParameter(EMPTY);
				}
			}
			if (name != null && decode) {
				name = MimeUtility.decodeText(name);
			}
			return name;
		} catch (ParseException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	public static class ScanResult {

		/**
		 * STATE_INIT is returned only by scanFile for a null file; every other path replaces it.
		 */
		final static int STATE_INIT = 0;
		final static int STATE_MISSING = 1;
		final static int STATE_NO_BOUNDARY = 2;
		final static int STATE_NO_PARTS = 3;
		final static int STATE_ERROR = 4;
		final static int STATE_DONE = 5;
		final static int STATE_CLEAN = 6;

		public int state;

		public File outputFile;

		/**
		 * In the MIME path, only the saved parts; in the parser path, files under outputDir built
		 * from the collected names.
		 */
		List<File> attachedFiles;

		/**
		 * Set together with STATE_DONE, which toString relies on when it reads outputFile.
		 */
		public boolean attached;

		public ScanResult() {
			attached = false;
			state = STATE_INIT;
			outputFile = null;
			attachedFiles = new ArrayList<File>(10);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (attached) {
				if (state == STATE_DONE) {
					sb.append(StringDecoder.decode("")).append(outputFile.getAbsolutePath()).append("\r\n");
					for (int i = 0; i < attachedFiles.size(); i++) {
						sb.append(StringDecoder.decode("")).append(attachedFiles.get(i).getAbsolutePath()).append("\r\n");
					}
				} else {
					sb.append(StringDecoder.decode("")).append(state);
				}
			} else {
				sb.append(StringDecoder.decode(""));
			}
			return sb.toString();
		}

		/**
		 * With escaping on, commons-lang escapeHtml turns "a&b.pdf" into "a&amp;b.pdf". The null
		 * check covers the non-final field, which the constructor always sets.
		 */
		public List<String> getFileNames(boolean escapeHTML) {
			List<String> names = new ArrayList<String>();
			if (attachedFiles != null) {
				for (int i = 0; i < attachedFiles.size(); i++) {
					if (escapeHTML) {
						names.add(StringEscapeUtils.escapeHtml(attachedFiles.get(i).getName()));
					} else {
						names.add(attachedFiles.get(i).getName());
					}
				}
				return names;
			} else {
				return names;
			}
		}
	}

}
