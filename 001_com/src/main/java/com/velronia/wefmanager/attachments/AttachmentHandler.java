/*
 * Takes mail messages handed over by up to three socket servers and, for large messages whose
 * owner is listed, moves their attachments into a per-message work directory, submits them for
 * scanning and queues a rewritten copy that carries a rendered report instead of the extracted
 * parts. handleData starts one thread per message that runs processFile. processFile either queues
 * the message unchanged or calls scanAttachments, which chooses scanFile or extractAll.
 * processEntries then stamps a header into the body and enqueues the result for each recipient.
 * The single instance comes from getInstance; startSchedulers binds the servers to it for
 * authentication (handleRequest, verify) and data delivery.
 */
package com.velronia.wefmanager.attachments;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.wefmanager.actions.ScanResult;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.mail.test.MailSplitter;
import com.velronia.mail.test.LookupCache;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.mail.test.MailMessage;
import com.velronia.mail.test.FileEntryList;
import com.velronia.util.PatternFileFilter;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.Base64Files;
import com.velronia.commons.util.Tokenizer;
import com.velronia.common.util.text.HeaderTokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.net.server.ServerHandler;
import com.velronia.net.server.SocketServer;
import com.velronia.net.server.LogWriter;
import com.velronia.net.server.EventLog;
import com.velronia.util.TempFileManager;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.wefmanager.license2.DirectoryResolver;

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
import java.util.Collection;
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
import javax.servlet.http.HttpServletRequest;

import mail.mime.parser.ParseOptions;
import mail.mime.parser.MessageScanner;
import mail.mime.parser.MimeParser;
import mail.mime.parser.MimePart;

public class AttachmentHandler implements ServerHandler, LogWriter
{

	public static final String EMPTY_VALUE = "";
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AttachmentHandler instance = null;
	private static final Object LOG_SOURCE = "";

	/**
	 * Codes stored in ScanResult.status: 1 missing input file, 2 no boundary found, 3 parse or
	 * split failure, 4 exception, 5 parts extracted and output written, 6 nothing to extract.
	 */
	private static final int STATUS_MISSING	 = 1;	
	private static final int STATUS_NO_NAME  = 2;
	private static final int STATUS_FAILED   = 3;
	private static final int STATUS_ERROR    = 4;
	private static final int STATUS_SUCCESS  = 5;
	private static final int STATUS_EMPTY    = 6;

	/**
	 * Set once by the static block, and left empty when the local host name cannot be resolved;
	 * buildHeader writes it into every stamped message.
	 */
	private static String hostName;
	/**
	 * Ten random characters chosen once per class load; getHeaderLine embeds them, and
	 * processEntries refuses any body that already contains that line, so one message is not
	 * stamped twice in the same run.
	 */
	private static final String HEADER_TAG = FileUtils.randomString(10);
	/**
	 * The three servers are created only by startSchedulers, and only for configured ports above
	 * zero; otherwise they stay null, which stopSchedulers checks.
	 */
	private SocketServer auxiliaryServer;
	private SocketServer secondaryServer;
	
	/**
	 * Domains loaded from the exemption file; requests from a listed domain are accepted
	 */
	private Set<String> exemptDomains = new HashSet<String>();
	private SocketServer primaryServer;
	
	/**
	 * Creates an instance of this facility.
	 */
	private AttachmentHandler()
	{
		// Exempt domains are read once here, so later edits to the file take effect only when a
		// new instance is built.
		loadConfig();
	}
	
	private void loadConfig()
	{
		File f;
		// The exemption file is optional; when it is absent the set stays empty and handleRequest
		// exempts no client domain.
		if((f = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""))).exists() == false)
			return;
		// The raw cast lets the generic set be filled through the Collection parameter;
		// handleRequest looks domains up lowercased and trimmed, so an entry matches only if it is
		// stored in that form.
		FileUtil2.loadLines((Collection)exemptDomains, f, true);
	}
	
	public long getSizeThreshold()
	{
		long size;
		// A negative parse result falls back to 5242880 bytes (5 * 1024 * 1024); processFile
		// queues a 4 MB message unchanged and sends a 6 MB one to attachment extraction.
		if((size = FileUtil2.parseSize(Settings.getInstance().getValue("", ""))) < 0)
			size = 5242880L; // 5 MB
		return size;
	}
	
	/**
	 * Reads the pattern file on every call and returns false when the file or its property is
	 * missing or empty; each token is lowercased and trimmed before matching, but the name passed
	 * in is matched as given.
	 */
	private boolean matchesPattern(String name)
	{
		File f;
		if((f = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""))).exists() == false)
			return false;
		
		Properties prop = FileUtil2.loadProperties(f);
		String patterns;
		if((patterns = prop.getProperty(unnamed.D.k(""))) == null || patterns.length() == 0)
			return false;
		
		Tokenizer pt = new Tokenizer(patterns, unnamed.D.k(""));
		for(int i = 0; i < pt.getCount(); i++)
		{
			if(HeaderTokenizer.matches(name, pt.getToken(i).toLowerCase().trim()) == true)
				return true;
		}
		return false;
	}
	
	/**
	 * Sends one more stamped copy of the message to the addresses in a configured criteria
	 * property, once the main processing is done. It gives up, returning false, when the message
	 * file, the rules file or the criteria are missing, or when a recipient-pattern property is
	 * set and no recipient matches it.
	 */
	private boolean applyRules(File f, String fileName, List<String> toList)
	{
		
		if(f.exists() == false)
			return false;
		
		File patterns;
		
		if((patterns = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""))).exists() == false)
			return false;	
		
		Properties prop = FileUtil2.loadProperties(patterns);
		String criteria;
		if((criteria = prop.getProperty("")) == null || criteria.length() == 0)
			return false;
		
		
		String names;
		if((names = prop.getProperty(unnamed.D.k(""))) != null && names.length() > 0)
		{
			/* Continue only if one of the recipients matches a listed pattern */
			boolean foundOne = false;
			Tokenizer st = new Tokenizer(names, unnamed.D.k(""));
			for(int i = 0; i < st.getCount(); i++)
			{
				String nextName = st.getToken(i).toLowerCase().trim();
				// The break leaves only this inner loop; the outer loop keeps running, but
				// foundOne stays true once set.
				for(int j = 0; j < toList.size(); j++)
				{
					if(HeaderTokenizer.matches(toList.get(j), nextName) == true)
					{
						foundOne = true;
						break;
					}
				}
			}
			if(foundOne == false)
				return false;
		}
		
		
		// The criteria value becomes the recipient list for processEntries, and fileName takes the
		// place of the header token.
		List<String> delimeters = FileUtil2.splitToList(criteria);
		processEntries(f, null, fileName, unnamed.D.k(""), delimeters);
		return true;
	}
	
	/**
	 * Processes a received message file. The file is deleted once it has been processed.
	 * A missing file is reported as an error.
	 * 
	 * @param resultFolder String
	 * @param fileName String
	 * @return String An error or null
	 */
	private String processFile(String resultFolder, String fileName, List<String> toList, File emailFile)
	{
		
		// A missing file is only logged and yields a non-null error string; the caller in
		// handleData ignores it.
		if(emailFile.exists() == false)
		{
			LoggingFW.log(40000, this, unnamed.D.k("") + emailFile.getAbsolutePath());
			return unnamed.D.k("");
		}	
		
		
		// Only owners listed by the license checker qualify for extraction; an unlisted owner is
		// logged and the message is queued unchanged whatever its size.
		LicenseChecker lc = new LicenseChecker();
		boolean tokenMatched = lc.isOwnerListed(fileName, toList);
		if(tokenMatched == false)
		{
			LoggingFW.log(20000, this, unnamed.D.k("") + fileName);
		}
		
		
		// If file < threshold or if does not match token, put it on the bus
		if(emailFile.length() < getSizeThreshold() || tokenMatched == false)
		{
			processEntries(emailFile, null, resultFolder, fileName, toList);
		}
		else
		{
			
			// The file is larger than threshold
			
			// Scan for attachments and get back the extracted files
			ScanResult sr = scanAttachments(resultFolder, emailFile);
				
			// Any status other than a successful extraction (missing, no boundary, failure, error,
			// empty) falls back to queueing the original unchanged.
			if(sr.extracted == false)
			{
				processEntries(emailFile, null, resultFolder, fileName, toList);
			}
			else
			{
				// Use the rewritten message; the original goes to recipients matching a pattern
				processEntries(sr.outputFile, emailFile, resultFolder, fileName, toList);
				// The rewritten copy is removed once it has been handed to the queue; the original
				// is kept until after applyRules.
				sr.outputFile.delete();
			}
		}
	
		// Runs on every branch and before the delete below, since applyRules returns false once
		// the message file no longer exists.
		applyRules(emailFile, resultFolder, toList);
		
		LoggingFW.log(10000, this, unnamed.D.k("") + emailFile.getName() + unnamed.D.k("") + emailFile.length());
	
		// Every path that reaches this point consumes the received file, so the owner of the file
		// must not expect it to survive processing.
		emailFile.delete();

		
		return null;
	}
	
	/**
	 * Records each split part as a file in extractionDir, submits them for scanning, then has the
	 * MailSplitter write a new message that carries the rendered report. The outcome is reported
	 * through sr; extractAll ignores the boolean result.
	 */
	private boolean extractArchive(File f, File extractionDir, long expiry, String emailTo, ScanResult sr, MailSplitter p, List<String> parts, FileEntryList elist) throws IOException, MessagingException
	{
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < parts.size(); i++)
			sr.files.add(new File(extractionDir, parts.get(i)));
			
		// html[0] is the HTML report and html[1] the text report, as rendered by renderTemplates.
		String[] html = scanEntries(sr, extractionDir, expiry, emailTo, unnamed.D.k(""), "");
		
		
		boolean skipWizard = Settings.getInstance().getBoolean(unnamed.D.k(""));
		
		File newEmail;
		// The property is JVM-wide, so it is set for every thread in the process, not only for
		// this message.
		if(Settings.getInstance().getBoolean("") == true)
		{
			System.setProperty(unnamed.D.k(""), "");
		}else{
			System.setProperty(unnamed.D.k(""), unnamed.D.k(""));
		}
		
		// Mode 1 writes a split message carrying both report variants and the skipWizard flag; any
		// other mode writes part files with only the HTML report and the entry list.
		if(elist.getMode() == 1)
		{
			newEmail = p.splitToFile(f, extractionDir, names, html[0], html[1], skipWizard, true);
		}
		else
		{
			newEmail = p.writePartFiles(f, extractionDir, names, html[0], true, elist);
		}
			
		// A null result leaves extracted unset, so processFile queues the original message.
		if(newEmail == null)
		{
			sr.status = STATUS_FAILED;
			return false;
		}
		else
		{
			sr.extracted = true;
			sr.status = STATUS_SUCCESS;
			sr.outputFile = newEmail;
			return true;
		}
	}
	
	/**
	 * Copies the message line by line, leaving out each part whose status entry is 0, then appends
	 * the report and a closing line built from token. Each line equal to token (the value scanFile
	 * got from findBoundary) advances the part counter. With status {1,0,1}: lines before the
	 * first such line (headers, preamble) are kept; the part after the second token line, and that
	 * line itself, are dropped; the third part is kept. Token lines beyond the array length are
	 * kept. Lines are rejoined with CRLF in the platform charset.
	 */
	private File writeReport(File emailFile, int[] status, String token, ScanResult sr, File targetFolder, long expiry, String emailTo) throws IOException
	{
		FileReader fr = new FileReader(emailFile);
		LineNumberReader lr = new LineNumberReader(fr);
		String nextLine;
		
		File tempFile = File.createTempFile(unnamed.D.k(""), null);
		FileOutputStream fos = new FileOutputStream(tempFile);
		String lineSep = "\r\n";
		
		// Parts marked 0 were extracted and are left out; the state holds until the next boundary
		boolean outputOk = true;
		int prtCount = -1;
		while((nextLine = lr.readLine()) != null)
		{
			if(nextLine.equals("" + token) == true)
			{
				prtCount++;
				if(prtCount < status.length && status[prtCount] == 0)
					outputOk = false;
				else
					outputOk = true;
			}
			if(outputOk == true) {
				fos.write(nextLine.getBytes());
				fos.write(lineSep.getBytes());
			}
		}
		fr.close();
		
		String reportText = buildReport(token, sr, targetFolder, expiry, emailTo);
		fos.write(reportText.getBytes());
		fos.write((unnamed.D.k("") + token + "" + lineSep).getBytes());
		fos.close();
		
		// The temp file is removed when the JVM exits; processFile deletes it sooner after
		// queueing.
		tempFile.deleteOnExit();
		return tempFile;
	}
	
	/**
	 * Submits the extracted files through scanEntries and lays out the report block: token, two
	 * fixed lines, a blank line, then the HTML report.
	 */
	private String buildReport(String token, ScanResult sr, File targetFolder, long expiry, String emailTo)
	{
		String separator = "\r\n";
		StringBuffer report = new StringBuffer();
		
		String[] html = scanEntries(sr, targetFolder, expiry, emailTo, unnamed.D.k(""), "");
		report.append(token).append(separator);
		report.append(unnamed.D.k("")).append(separator);
		report.append(unnamed.D.k("")).append(separator);
		report.append(separator);
		report.append(html[0]).append(separator);
		return report.toString();
	}
	
	/**
	 * Renders templates so that they can be inserted into the message body
	 * @param token String Unique token for building file names
	 * @param expiry long Expiry on the attached files, in milliseconds
	 * @param attachedFileNames List names of the attached files
	 * @return String[] HTML and text variations of the report
	 */
	public String[] renderTemplates(String token, long expiry, List<String> attachedFileNames)
	{
		// Both templates live in the configuration folder; a missing, blank or unreadable template
		// is replaced by a default, which is also written back to its file. A read error therefore
		// overwrites the template file with the default.
		File htmlFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""));
		File txtFile  = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.D.k(""));
		
		String html = null;
		String text = null;
		
		if(htmlFile.exists() == true)
		{
			try
			{
				html = FileUtil2.readFile(htmlFile);
			}
			catch(IOException ioe)
			{
				LoggingFW.log(40000, this, ioe.getMessage());
			}
		}
		if(html == null || html.trim().length() == 0)
		{
			html = unnamed.D.k("");	
			FileUtil2.writeFile(htmlFile, html);
		}
		if(txtFile.exists() == true)
		{
			try
			{
				text = FileUtil2.readFile(txtFile);
			}
			catch(IOException ioe)
			{
				LoggingFW.log(40000, this, ioe.getMessage());
			}
		}
		if(text == null || text.trim().length() == 0)
		{
			text = unnamed.D.k("");
			FileUtil2.writeFile(txtFile, text);
		}
		// token, the joined file names and the formatted expiry fill the HTML template first; a
		// second file-list entry is put before the text pass, and since the HTML is already
		// rendered it affects only the text.
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(unnamed.D.k(""), token);
		
		parameters.put(unnamed.D.k(""), unnamed.D.k("") + FileUtil2.join(attachedFileNames, unnamed.D.k("")));
		parameters.put(unnamed.D.k(""), FileUtil2.formatDate(expiry));
		html = FileUtil2.replaceTokens(html, parameters, unnamed.D.k(""));
		
		parameters.put(unnamed.D.k(""), unnamed.D.k("") + FileUtil2.join(attachedFileNames, unnamed.D.k("")));
		text = FileUtil2.replaceTokens(text, parameters, unnamed.D.k(""));
		
		return new String[]{html, text};
	}
	
	/**
	 * Submits the entries for scanning and renders the report templates.
	 * 
	 * @param targetFolder File The target directory
	 * @return String[] Report HTML, Report Text
	 */
	private String[] scanEntries(ScanResult sr, File targetFolder, long expiry, String emailTo, String skipWizard, String tokenushere)
	{
		// Only bare file names are passed on, so every file in sr must lie directly in
		// targetFolder, whose path the engine receives separately.
		String[] names = new String[sr.files.size()];
		
  	   	for(int i = 0; i < sr.files.size(); i++)
  	   		names[i] = sr.files.get(i).getName();
  	   	
		
		// The engine's answer, or an empty string on failure, becomes the token placed in the
		// report templates.
		String result = scanWithEngine(names, targetFolder, expiry, emailTo, skipWizard, tokenushere);
		
		String[] html = renderTemplates(result, expiry, sr.getFileNames(true));
		return html;
	}
	
	/**
	 * Wraps AccessRouter.submitScan; a VelroniaException is logged and turned into an empty string
	 * instead of being thrown.
	 */
	private String scanWithEngine(String[] names, File targetFolder, long expiry, String emailTo, String requestType, String options)
	{
		try
		{
			return AccessRouter.getInstance().submitScan(requestType, targetFolder.getAbsolutePath(), names, false, true, expiry, emailTo, options, "", "", "", false);
		}
		catch(VelroniaException e)
		{
			LoggingFW.logException(40000, this, e.getMessage(), e);
			return "";
		}
	}
	
	/**
	 * Prepends the scanner header to the message body and queues the message for each recipient.
	 * 
	 * @param emailFile File A full RFC822 formatted email message file
	 * @param originalEmail File May be null. Recipients matching a pattern receive the original instead
	 * @param toList List Addresses in TO list
	 */
	private void processEntries(File emailFile, File originalEmail, String token, String from, List<String> toList)
	{
		MailMessage mm;
		try
		{
			mm = new MailMessage(emailFile);
		}
		catch(IOException ioe)
		{
			LoggingFW.logException(40000, this, ioe.getMessage(), ioe);
			return;
		}
		
		String text;
		// A message with no body text is logged and not queued to any recipient.
		if((text = mm.getText()) == null || text.trim().length() == 0)
		{
			LoggingFW.log(20000, this, unnamed.D.k("") + token);
			return;
		}
		
		// The trimmed header line (CRLF removed) is searched for, so a body already stamped in
		// this run is logged and dropped rather than stamped again.
		if(text.indexOf(getHeaderLine().trim()) >= 0)
		{
			LoggingFW.log(30000, this, unnamed.D.k("") + token + unnamed.D.k("") + text);
			return;
		}
		
		// The longer header variant is used when from is null or blank.
		text = buildHeader(token, from == null || from.trim().length() == 0) + text;
		mm.setBody(text);
		
		for(int i = 0; i < toList.size(); i++)
		{
			String nextTo = toList.get(i);
			
			// When a rewritten message exists, a recipient matching the pattern file gets the
			// original instead: with recipients [a, b] and only a matching, a receives a
			// separately stamped copy of the original and b the rewritten one. The recursive call
			// passes null as originalEmail, so it never recurses further.
			if(originalEmail != null && matchesPattern(nextTo))
			{
				List<String> toL = new ArrayList<String>();
				toL.add(nextTo);
				processEntries(originalEmail, null, token, from, toL);
			}
			else
			{
				// The same MailMessage object is enqueued once for each non-matching recipient.
				MessageQueueHolder.getInstance().enqueue(mm, nextTo);
			}
		}
	}

	/**
	 * Submits the given files for scanning
	 * 
	 * @return String The rendered HTML report or an empty string
	 */
	public String scanFiles(List<File> files, String folderPath, String fileName, String emailTo)
	{
		// A null or empty list yields an empty string without contacting the engine.
		if(files == null || files.size() == 0)
			return "";
		
		ScanResult sr = new ScanResult();
		sr.files.addAll(files);
		long expiry = getExpiryTime();
			
		// The first file's directory stands for all files; the remaining strings go to scanEntries
		// in the order folderPath, fileName, emailTo.
		String[] scanResult = scanEntries(sr, files.get(0).getParentFile(), expiry, folderPath, fileName, emailTo);
		return scanResult[0];
	}
	
	public String submitFiles(List<File> files, long expiry, String emailTo)
	{
		// A null list is logged and answered with null rather than an empty string.
		if(files == null)
		{
			LoggingFW.log(40000, this, unnamed.D.k(""));
			return null;
		}
		File folder = null;
		String[] names = new String[files.size()];
		for(int i = 0; i < files.size(); i++)
		{
			names[i] = files.get(i).getName();
			// The folder is that of the last file in the list, so all files are expected to share
			// one directory.
			folder = files.get(i).getParentFile();
		}
		return scanWithEngine(names, folder, expiry, emailTo, unnamed.D.k(""), "");
	}
	
	/**
	 * Extracts attachments from the specified archive file
	 * 
	 * @return ScanResult
	 */
	public ScanResult scanAttachments(String engine, File targetArgFile)
	{
		if(targetArgFile == null)
			return new ScanResult();
		
		LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    	   
    	   
    	/* Create work area */ 
		long expiry = getExpiryTime();
		File targetFolder = createWorkDir(expiry);
    	   
		LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k("") + expiry + unnamed.D.k("") + targetFolder);

    	DirectoryResolver.getInstance().getDirectory(1);
    	ScanResult sr;
    	if(Settings.getInstance().getBoolean(unnamed.D.k("")) == true)
    	{
    		LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    		// Both branches run on the singleton, not necessarily on this object.
    		sr = getInstance().scanFile(targetArgFile, targetFolder, expiry, engine);
    	}
    	else
    	{
    		LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    		sr = getInstance().extractAll(targetArgFile, targetFolder, expiry, engine);
    	}
    	
    	LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    	
    	// Archive the work area
    	archiveFile(targetFolder);
    	
    	if(sr.extracted == false)
    	   	LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    	else
       	   	LoggingFW.log(10000, LOG_SOURCE, unnamed.D.k(""));
    	
    	return sr;
	}

	public long getExpiryTime()
	{
		String sDays = "";
		// The default of 7 days adds 7 * 86400000 = 604800000 ms; the long multiplier keeps large
		// day counts such as 30 (2592000000 ms) from overflowing int.
		int days = Settings.getInstance().getInt(sDays, 7);
		long expiry = System.currentTimeMillis() + (days * 86400000L);
		return expiry;
	}
	
	public File createWorkDir(long expiry)
	{
		int rInt = FileUtils.randomInt(100, 10000000);
		// The folder name is the expiry followed directly by the random number: expiry
		// 1700000000000 and 4521 give 17000000000004521. The random part keeps two messages with
		// the same expiry millisecond apart.
		File targetFolder = new File(DirectoryResolver.getInstance().resolveDirectoryPath(1)
			  	+ FileUtil2.SEPARATOR + expiry
			  + "" + rInt + FileUtil2.SEPARATOR);
		targetFolder.mkdirs();
		return targetFolder;
	}
	
	/**
	 * Stores the attached files of a message to the file system and writes a copy of the message
	 * without them.
	 * 
	 * @param emailFile
	 */
	private ScanResult scanFile(File emailFile, File extractionDir, long expiry, String targetArg)
	{
		ScanResult sr;
		sr = new ScanResult();
		
		try
		{	
			
			// Ensure the file exists
			if(emailFile.exists() == false)
			{
				sr.status = STATUS_MISSING;
				return sr;
			}
		
			String charset;
			// This value serves as the boundary for the parser and as the token line that
			// writeReport counts.
			if((charset = new MessageScanner().findBoundary(emailFile)) == null || charset.length() == 0)
			{
				sr.status = STATUS_NO_NAME;
				return sr;
			}
			
			InputStream source = new FileInputStream(emailFile);
			ParseOptions poptions = new ParseOptions();
		
			// The parser is asked to keep the original content, presumably so each part can still
			// be saved whole with saveTo.
			poptions.setKeepOriginal(true);
			
			MimeParser mimeParser = new MimeParser(source, charset, poptions);
			List partList;
		
			if((partList = mimeParser.parse()) == null || partList.size() == 0)
			{
				sr.status = STATUS_FAILED;
				return sr;
			}
			int[] status = new int[partList.size()];
			for(int i = 0; i < partList.size(); i++) {
				// Every part starts as kept (1) and becomes 0 only once it has been saved.
				status[i] = 1;
				String fileName = getFileName((MimePart)partList.get(i), true);
				String cte = getFirstValue("", (MimePart)partList.get(i));
				// A name that resolves outside extractionDir, such as one starting with ../, is
				// not saved and its part stays in the message.
				if(fileName != null && fileName.length() > 0 && isInside(extractionDir, new File(extractionDir, fileName)))
				{
					File eFile = new File(extractionDir, fileName);
					((MimePart)partList.get(i)).saveTo(eFile);
					((MimePart)partList.get(i)).release();
					if(cte != null)
						if(cte.equalsIgnoreCase("") == true)
							normalizeLineEndings(eFile);
			   		status[i] = 0;
			   		sr.extracted = true;
			   		sr.files.add(eFile);
				}
				else
					((MimePart)partList.get(i)).release();
			}
			
			source.close();
			if(sr.extracted == true)
			{
				// The rewritten copy is written only when at least one part was saved; otherwise
				// the status is STATUS_EMPTY and processFile keeps the original.
				sr.outputFile = writeReport(emailFile, status, charset, sr, extractionDir, expiry, targetArg);
				sr.status = STATUS_SUCCESS;
			}
			else
				sr.status = STATUS_EMPTY;
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage());
			sr.status = STATUS_ERROR;
		}
		return sr;
	}
	

	/**
	 * Returns true if the given file lies within the given directory.
	 */
	private boolean isInside(File dir, File f) throws IOException
	{
		// Canonical paths resolve .. and symbolic links, and the trailing separator stops a
		// sibling such as /work2 from passing as inside /work.
		String base = dir.getCanonicalPath();
		if(base.endsWith(File.separator) == false)
			base = base + File.separator;
		// Throws IOException when a canonical path cannot be computed; scanFile's catch then
		// reports STATUS_ERROR.
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Decodes the Base64 text of a file in place.
	 */
	private void normalizeLineEndings(File eFile) throws IOException
	{
		FileReader fr = new FileReader(eFile);
		LineNumberReader reader = new LineNumberReader(fr);
		String read;
		

		File f = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream(f);
		// Each line is decoded on its own and readLine strips the line breaks, so only the decoded
		// bytes reach the output.
		while((read = reader.readLine()) != null) {
			char[] data = read.toCharArray();
			byte[] b = Base64Files.decode(data);
			fos.write(b);
		}
		fos.close();
		fr.close();
		
		// A failed delete or rename is only logged; the decoded data then stays in the temp file
		// and the original is left in place.
		if(eFile.delete() == false) {
			LoggingFW.log(40000, this, unnamed.D.k("") + eFile.getAbsolutePath());
		}
		
		if(f.renameTo(eFile) == false) {
			LoggingFW.log(40000, this, unnamed.D.k("") + f.getAbsolutePath() + unnamed.D.k("") + eFile.getAbsolutePath());
		}
		
	}
	
	/**
	 * Splits the message with MailSplitter, which fills the part list and the entry list; no parts
	 * gives STATUS_EMPTY, otherwise extractArchive sets the status and output file.
	 */
	private ScanResult extractAll(File emailFile, File extractionDir, long expiry, String emailTo)
	{
		ScanResult sr;
		sr = new ScanResult();
		
		try
		{
			// Ensure the file exists
			if(emailFile.exists() == false)
			{
				sr.status = STATUS_MISSING;
				return sr;
			}

			MailSplitter p = new MailSplitter();
			List parts = new ArrayList();
			FileEntryList elist = new FileEntryList();
			p.renderParts(emailFile, parts, elist);
			
			if(parts.size() == 0)
			{
				sr.status = STATUS_EMPTY;
				return sr;
			}
			extractArchive(emailFile, extractionDir, expiry, emailTo, sr, p, parts, elist);
			
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage());
			sr.status = STATUS_ERROR;
		}
		return sr;
	}

	
	/**
	 * Takes the file name from the first Content-Disposition value, falling back to a parameter of
	 * the first Content-Type value. With safe set, RFC 2047 encoded words are decoded through
	 * MimeUtility. Parse or charset errors are logged and give null.
	 */
	private String getFileName(MimePart pos, boolean safe)
	{
		List dispList = pos.getHeader("");
		
		String fileName = null;
		try
		{
			if(dispList != null && dispList.size() != 0)
			{
				ContentDisposition disposition = new ContentDisposition((String)dispList.get(0));
				fileName = disposition.getParameter("");
			}
			if(fileName == null)
			{
				List contentTypeList = pos.getHeader("");
				if(contentTypeList != null && contentTypeList.size() != 0)
				{
					ContentType type = new ContentType((String)contentTypeList.get(0));
					fileName = type.getParameter("");
				}
			}
			if(fileName != null && safe == true)
				return MimeUtility.decodeText(fileName);
			return fileName;
		}
		catch(ParseException e)
		{
			LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
		catch(UnsupportedEncodingException e)
		{
			LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
		return null;
	}
	
	private String buildHeader(String token, boolean verbose)
	{
		// MailDateFormat yields an RFC 822 style date for the stamp.
		String now = new MailDateFormat().format(new Date(System.currentTimeMillis()));
		String ch;
		if(verbose == true)
			ch = unnamed.D.k("");
		else
			ch = "";
		// getHeaderLine ends with CRLF, so the optional verbose text and the message body start on
		// a new line.
		String header =  unnamed.D.k("") + token + unnamed.D.k("") + hostName + unnamed.D.k("") + now + "\r\n" + getHeaderLine() + ch;
		return header;
	}
	
	/**
	 * Returns the first value of the named header, or null when the header is absent or has no
	 * values.
	 */
	private String getFirstValue(String tokenI, MimePart pos)
	{
		List transferEncodingList;
		if((transferEncodingList = pos.getHeader(tokenI)) == null)
			return null;
		else if(transferEncodingList.size() > 0)
		{
			String encoding = (String)transferEncodingList.get(0);
			return encoding;
		}
		return null;
	}

	/**
	 * Zips the work area in a background thread and stores the archive under a time-stamped name.
	 */
	private void archiveFile(File targetFile)
	{
		// When this setting is true, the work directory is not archived at all.
		boolean deleteAfterProcessing = Settings.getInstance().getBoolean(unnamed.D.k(""));
		
		if(deleteAfterProcessing == true) {
			return;
		}
		
		Runnable pump = new Runnable()
		{
			public void run()
			{
				try
				{
					// The archive is stored next to the work directory, named after it plus
					// FILE_TAG, the current milliseconds and a fixed suffix.
					File targetHome = new File(targetFile.getAbsolutePath()
							+ "" + AccessRouter.FILE_TAG + System.currentTimeMillis() + unnamed.D.k(""));
					File targetZip = TempFileManager.getInstance().createTempFileOnExit(unnamed.D.k(""));
					
					// The whole work directory is zipped to a temp file first, then stored at the
					// target path; any failure is only logged.
					ArchiveUtil.zipDirectoryAll(targetFile.getAbsolutePath(), targetZip.getAbsolutePath());
					FileInfoReporter.createOperations().store(targetZip, targetHome);
					LoggingFW.log(20000, this, unnamed.D.k("") + targetFile);
				}
				catch(Exception e)
				{
					LoggingFW.log(40000, LOG_SOURCE, unnamed.D.k("") + targetFile + unnamed.D.k("") + e.getMessage());
				}
			}
		};
		final Thread t = new Thread(pump);
		t.start();
			
	}


	private String getHeaderLine()
	{
		return unnamed.D.k("") + HEADER_TAG + "\r\n";
	}

	public static AttachmentHandler getInstance()
	{
		if(instance == null)
		{
			// Construction loads the exempt domains; the event engine is then initialised and the
			// instance registered as an EventLog listener, once only.
			instance = new AttachmentHandler();
			EventEngineHolder.init();
			EventLog.getInstance().addListener(instance);
		}
		return instance;
	}
	
	/**
	 * Batch run: extracts every matching file in a source directory into a target directory with
	 * an expiry about 10000000 ms (under three hours) ahead, prints each result, and on success
	 * renames the rewritten message into the target directory under the input's name.
	 */
	public static void main(String[] args)
	{
		File sourceDir = new File(unnamed.D.k(""));
		PatternFileFilter filter = new PatternFileFilter();
		filter.addPattern(unnamed.D.k(""));
		File[] files = sourceDir.listFiles(filter);
		File targetDir = new File(unnamed.D.k(""));
		for(int i = 0; i < files.length; i++)
		{
			ScanResult sr = getInstance().extractAll(files[i], targetDir, System.currentTimeMillis() + 10000000L, "");
			System.out.println(unnamed.D.k(""));
			System.out.println(unnamed.D.k("") + files[i].getAbsolutePath());
			System.out.println(sr.toString());
			File target = new File(targetDir, files[i].getName());
			// Both checks are needed because outputFile is set only on success.
			if(sr.extracted && sr.status == STATUS_SUCCESS)
				sr.outputFile.renameTo(target);
		}
		FileUtil2.deletePath(unnamed.D.k(""));
		FileUtil2.writeTextToPath(unnamed.D.k(""), "");
		System.exit(0);
	}
	
	static 
	{
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
			hostName = "";
		}
	}
	
	public void stopSchedulers()
	{
		if(primaryServer != null)
			primaryServer.stop();
		if(secondaryServer != null)
			secondaryServer.stop();
		if(auxiliaryServer != null)
			auxiliaryServer.stop();		
	}
	
	public void startSchedulers()
	{
		// Main port
		int port = Settings.getInstance().getInt("", -1);
		String ip;
		if(port > 0)
		{
			ip = Settings.getInstance().getString("");
			if(ip.trim().length() == 0)
				ip = null;
			primaryServer = new SocketServer();
			// Accepting is switched off only when the key exists and is false; a missing key keeps
			// the server's default.
			if(Settings.getInstance().containsKey("") == true && Settings.getInstance().getBoolean("") == false)
				primaryServer.setAcceptEnabled(false);
			primaryServer.start(port, ip, this);
		}
		
		// Secondary port
		port = Settings.getInstance().getInt("", -1);
		if(port > 0)
		{
			ip = Settings.getInstance().getString("");
			if(ip.trim().length() == 0)
				ip = null;
			secondaryServer = new SocketServer();
			secondaryServer.start(port, ip, this);
		}
		
		// Additional port
		port = Settings.getInstance().getInt("", -1);
		if(port > 0)
		{
			ip = Settings.getInstance().getString("");
			if(ip.trim().length() == 0)
				ip = null;
			// Only the additional server is built with the true flag.
			auxiliaryServer = new SocketServer(true);
			auxiliaryServer.start(port, ip, this);
		}
	}
	
	/**
	 * Collapses runs of spaces, tabs and carriage returns into a single space and drops line feeds
	 */
	public String collapseWhitespace(String text)
	{
		// Runs of spaces, tabs and CRs become one space and LFs vanish without adding one: "a
		// \t\r\nb\n c" gives "a b c", while "a\nb" gives "ab".
		StringBuffer buffer = new StringBuffer();
		boolean lastWasSpace = false;
		for(int i = 0; i < text.length(); i++)
		{
			switch(text.charAt(i))
			{
				case '\t':
				case '\r':
				case ' ':
					if(lastWasSpace == false)
					{
						buffer.append(' ');
						lastWasSpace = true;
					}
					break;
				case '\n':
					break;
				default:
					buffer.append(text.charAt(i));
					lastWasSpace = false;
					break;
			}
		}
		return buffer.toString();
	}

	/**
	 * The three LogWriter callbacks send info and plain messages at level 10000 and errors at
	 * 40000.
	 */
	@Override
	public void writeInfo(String message)
	{
		LoggingFW.log(10000, "", message);
	}
	
	@Override
	public void writeError(String message)
	{
		LoggingFW.log(40000, this, message);
	}
	
	@Override
	public void writeMessage(String message)
	{
		LoggingFW.log(10000, "", message);
	}
	
	@Override
	public boolean isOpen()
	{
		// True only when the setting is on and the system property holds the expected value.
		boolean b = Settings.getInstance().getBoolean("");
		if(b == false)
			return false;
			
		String p = System.getProperty(unnamed.D.k(""));
		if(p != null && p.equals(unnamed.D.k("")) == true)
			return true;
		return false;
	}

	@Override
	public boolean requiresLogin()
	{
		return true;
	}
	
	@Override
	public String handleRequest(String iddomain, String domain, String client)
	{
	   	// Each bypass path returns null; only a client that passes none of them gets the realm
	   	// string at the end.
	   	if(Settings.getInstance().getBoolean("") == true)
	  		return null;
	   	
	   	
	   	// The domain parameter is overwritten by the domain parsed from client before it is used.
	   	if((domain = MailUtil.getDomain(client)) != null && domain.length() > 0)
	   	{
	   		if(exemptDomains.contains(domain.toLowerCase().trim()) == true)
	   			return null;
	   	}
	   	
	   	if(iddomain != null && iddomain.trim().length() != 0)
	   		return null;

		String url = Settings.getInstance().getValue("", "");
		int type = Settings.getInstance().getInt("", 0);
		  	   	
		int checkType = Settings.getInstance().getInt("", 0);
		  	   	
		// The lookup is tried only when a URL is set, the type is positive and the check type is 0
		// or 1; type 1 is passed as true.
		if(url.isEmpty() == false && type > 0 && (checkType == 0 || checkType == 1))
		{
		 // On error continue with default processing	
			try 
			{
				boolean isOk = LookupCache.getInstance().checkList(client, "", checkType == 1);
				if(isOk == true)
					return null;
			}
			catch(VelroniaException e)
			{
				// A lookup error is logged and the request falls through to the realm answer.
				LoggingFW.log(30000, this, unnamed.D.k("") + e.getMessage());
			}
	   	}
		        
		 String realm = unnamed.D.k("");
		 return realm;
	}
	
	/**
	* Authenticates a user name and password
	*/ 
	@Override
	public boolean verify(String userName, String password)
	{
		// The local registry is asked first; the lookup service is consulted only when that fails
		// and a URL and type are configured.
		boolean isOk = UserRegistry.getInstance().authorize(userName, password, (HttpServletRequest)null) > 0;
		if(isOk == false)
		{		
			String url = Settings.getInstance().getValue("", "");
			int type = Settings.getInstance().getInt("", 0);
			if(url.isEmpty() == false && type > 0)
			{
				isOk = LookupCache.getInstance().check(userName, password);
			}
		}
		return isOk;
	}

	@Override
	public String handleData(String userName, String token, String args, List<String> toList, String fileName, final byte[] fileNameB)
	{

		// The file path comes from the raw bytes in the platform default charset.
		final File f = new File(new String(fileNameB));
		// The recipients are copied before the thread starts, so later changes to the caller's
		// list do not reach processFile.
		final List<String> recipients = new ArrayList<String>(toList.size());
		recipients.addAll(toList);
		
		LoggingFW.log(10000, this, unnamed.D.k("") + f.length() + unnamed.D.k("") + FileUtil2.formatSize(f.length()));
		
		Runnable pump = new Runnable()
		{
			public void run()
			{
				processFile(token, args, recipients, f);
			}
		};
		final Thread t = new Thread(pump);
		t.start();
		
		// The answer is given before processing starts, so errors found later in processFile never
		// reach the sender.
		return null; // No error
	}

}
