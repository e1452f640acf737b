package com.velronia.wefmanager.util;

import static unnamed.M.B;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.parse.ParseResult;
import com.velronia.commons.util.parse.Parser;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.LoginWatcher;
import com.velronia.sradef.web.Action;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.users.UserHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A singleton class to handle watching security events
 */
public class SecurityEventMailer implements Action
{
	private static SecurityEventMailer sharedInstance = null;
    public static final int EVENT_CODE_0 = 0;
    public static final int EVENT_CODE_1 = 1;
    public static final int EVENT_CODE_2 = 2;
    public static final int EVENT_CODE_3 = 3;
    public static final int EVENT_CODE_4 = 4;
    public static final int EVENT_CODE_5 = 5;
    public static final int EVENT_CODE_6 = 6;
    public static final int EVENT_CODE_7 = 7;
    public static final int EVENT_CODE_8 = 8;
    public static final int EVENT_CODE_9 = 9;
	
	private Hashtable<String, Long> lastSentTimes = new Hashtable<String, Long>();

	/**
	 * Send mail response
	 * 
	 * @param clientEmail
	 * 		Client's email address
	 * @param subject
	 * 		Subject
	 * @param body
	 * 		Body
	 * @param attachments
	 * 		List of attachments
	 */
	private void sendMailWithAttachments(String clientEmail, String subject, 
		String body, List<File> attachments) {
		String adminEmail = AppConfig.getInstance().getStringValue("");
		try {
			EmailSender s = new EmailSender();
			s.sendMailWithOptions(
					adminEmail,  // From
					B(""), //Overwrite From
						clientEmail,
						"",
						"",
						subject,
						body,
						attachments,
						true,
						true,
						true);
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, B("")+clientEmail+B("")+subject+B("")+e.getMessage());
		}
	}

	@Override
	public void applyChange(HttpServletRequest request, String entityToken, String changeAction, boolean success, int failedAttempts, boolean automated) {
		if (automated) {
			// Automated processes may try to logon. Don't count these
			return;
		}
		if (!success) {
			// Report the failed logon once the failure count reaches the threshold
			int prop = Integer.parseInt(System.getProperty("", B("")));
			if (failedAttempts >= prop) {
				writeEventRecord(request, EVENT_CODE_0, B("") + entityToken, entityToken);
			}
		}
		if (success) {
			Auditor.getInstance().log(request, 1, entityToken + B(""));
			UserFlagsManager.getInstance().updateLastAccess(entityToken);
		} else {
			Auditor.getInstance().log(request, 1, entityToken + B(""));
		}
	}

	
	private void sendMessage(String subject, String body) {
		sendMailToAdmin(subject, body, null);
	}
	
	/**
	 * Return the single instance
	 * 
	 * @return
	 * 			The single instance
	 */
	public static SecurityEventMailer getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new SecurityEventMailer();
		}
		return sharedInstance;
	}

	public String buildHeader() {
		String newline = "\r\n";
		StringBuffer buff = new StringBuffer(B("")+newline);
		buff.append(B("")+newline);
		buff.append(B("")+Exemptions.getHostNameQuietly()+newline);
		buff.append(B("")+Exemptions.getLocalIpv4Address()+newline);
		buff.append(B("")+newline);
		buff.append(newline);
		return buff.toString();
	}
	
	/**
	 * Fill the event template and send it to the administrator
	 *
	 */
	private void writeEventRecord(HttpServletRequest request, int code, String report, String recipient) {

		String newline = "\r\n";
		String targetEmail = AppConfig.getInstance().getStringValue("");
		String subject = B("");
		try {
			File f = new File(StaticConfig.getInstance().getConfigFolder() + B(""));
			if (!f.exists()) {
				StringBuffer buff = new StringBuffer(351);
				buff.append(B("")+newline);
				buff.append(B("")+newline);
				buff.append(newline);
				buff.append(B("")+newline);
				buff.append(B("")+newline);
				buff.append(B("")+newline);
				buff.append(B("")+newline);
				buff.append(B(""));
				FileUtil2.writeText(f, buff.toString());
			}
			String temp = FileUtil2.readFile(f);
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put(B(""), ClientAddressResolver.getClientIp(request));
			table.put(B(""), FileUtil2.currentTimestamp());
			table.put(B(""), recipient);
			table.put(B(""), getEventLabel(code));
			table.put(B(""), report);
			temp = FileUtil2.fillTemplate(temp, table);
			EmailSender s = new EmailSender();
			s.sendMailWithOptions(
					targetEmail,  	// From
					B(""), 				// Overwrite From
					targetEmail,
					"",
					"",
					subject,
					temp,
					null,
					false,
					true,
					true);
			
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	/**
	 * Compose and send an activity digest.
	 * 
	 * @param user
	 * 		The user to send to
	 * @param log
	 * 		Activity log
	 * @param days
	 * 		Length of period for which log was pulled (days)
	 */
	public void sendActivityDigest(UserHolder user, List<String> log, int days) {
		String s = System.getProperty("", B(""));
		if (s.equalsIgnoreCase("")) {
			return;
		}
		String fileName = B("");
		String template = FileUtil2.loadTemplate(fileName,
				new File(StaticConfig.getInstance().getConfigFolder(), B("")));
		if (template == null || template.isEmpty()) {
			LoggingFW.log(40000, this, B("")+fileName+B(""));
			return;
		}

		long oldestLogDate = System.currentTimeMillis() - 		// Oldest file we pulled
				(24*60*60*1000L) * days;

		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("", user.getFullNameNeverBlank());
		table.put(B(""), FileUtil2.formatDate(oldestLogDate));
		table.put(B(""), days + "");
		table.put(B(""), FileUtil2.join(log, "\r\n"));

		// Add common tokens
		try {
			table.put(B(""), LinkRegistry.getLink(
					true))
					;
		} catch (VelroniaException e) {
			// Fall back to a blank value
			LoggingFW.log(30000, this, B("")+e.getMessage());
			table.put(B(""), "");
		}
		
		// Replace tokens and send the mail
		String htmlBody = FileUtil2.fillTemplate(template, table, B(""));

		String subject = System.getProperty("", B(""));
		subject = subject.replace(B(""), days + "");

		sendMailWithAttachments(
				user.getEmail(),				// Client's email addresss
				subject,							// Subject
				htmlBody,							// Body
				null);										// Attachments
	}

	private SecurityEventMailer() {
		LoginWatcher.getInstance().addWatcher(this);
		LoginWatcher.getInstance().setEnabled(AppConfig.getInstance().getBooleanValue(""));
	}
	
	
	/**
	 * Report an event
	 * 
	 * @param request
	 * 				Servlet request
	 * @param code
	 * 				One of the specified event codes
	 * @param summary
	 * 				Human readable summary
	 * @param report
	 * 				Entity the event refers to
	 * @return
	 * 				True if the event is enabled and was handled, False otherwise.
	 */
	public boolean reportEvent(HttpServletRequest request, int code, String summary, String report) {

		StringBuffer buff = new StringBuffer(B(""));
		buff.append( FileUtil2.pad(getEventLabel(code), 15, ' '));
		buff.append(B("")+summary);
		LoggingFW.log(10000, B(""), buff.toString());

		if (isEventEnabled(code)) {
			LoggingFW.log(20000, this, B(""));
			writeEventRecord(request, code, summary, report);
			return true;
		} else {
			LoggingFW.log(20000, this, B(""));
			return false;
		}
	}
	
	/**
	 * Send message to system admin stating that the server has started.
	 * Skipped if one was sent within the last 10 minutes.
	 */
	public void sendStartupReport() {
		Long ll = lastSentTimes.get(B(""));
		if (ll != null) {
			// Can't send another startup mail for at least 10 min
			if (ll > System.currentTimeMillis() - 10 * 60 * 1000L) {
				return;
			}
		}
		lastSentTimes.put(B(""), new Long(System.currentTimeMillis()));
		
		/*****************************
		 * Taking an opportunity to remove lastSentTimes entries older than 1 hour
		 */
		purgeStaleEntries();
		
		LoggingFW.log(10000, B(""), B(""));
		File f = new File(StaticConfig.getInstance().getConfigFolder(), B(""));
		StringBuffer buff = new StringBuffer();		
		buff.append(B(""));
		buff.append(Exemptions.getHostNameQuietly()+B("")+Exemptions.getLocalIpv4Address()+B(""));
		buff.append(B(""));
		buff.append( (new StringBuilder(B(""))).append(f.getAbsolutePath()).append(B("")).toString() );
		buff.append(B(""));
		
		sendMessage(B(""), buff.toString());
	}
	
	private String getEventLabel(int code) {
		switch (code) {
		case EVENT_CODE_0:
			return B("");
		case EVENT_CODE_1:
			return B("");
		case EVENT_CODE_2:
			return B("");
		case EVENT_CODE_3:
			return B("");
		case EVENT_CODE_4:
			return B("");
		case EVENT_CODE_6:
			return B("");
		case EVENT_CODE_7:
			return B("");
		case EVENT_CODE_9:
			return B("");
		default:
			return "";
		}
	}
	
	private boolean isEventEnabled(int code) {
		switch (code) {
		case EVENT_CODE_0:
			if (AppConfig.getInstance().getStringValue(B("")).equals("")) {
				return false;
			}
			return true;
		case EVENT_CODE_1:
			if (AppConfig.getInstance().getStringValue(B("")).equals("")) {
				return false;
			}
			return true;
		case EVENT_CODE_2:
			return AppConfig.getInstance().getBooleanValue(B(""));
		case EVENT_CODE_3:
			return AppConfig.getInstance().getBooleanValue(B(""));
		case EVENT_CODE_4:
			return AppConfig.getInstance().getBooleanValue(B(""));
		case EVENT_CODE_5:
			return true;
		case EVENT_CODE_6:
			return true;
		case EVENT_CODE_7:
			return true;
		case EVENT_CODE_8:
			return true;
		case EVENT_CODE_9:
			return AppConfig.getInstance().getBooleanValue("");
		default:
			return false;
		}
	}
	@Override
	public boolean checkChange(HttpServletRequest request, String entityToken, String originalValue, int failedAttempts, boolean watchAll) {
		if (watchAll) {
			// check to see if failed attempts == lockout count
			int prop = Integer.parseInt(System.getProperty("", B("")));
			if (failedAttempts == prop) {
				// Send mail
				reportEvent(request, EVENT_CODE_9, B("")+
						entityToken+B("")
						+ B(""), entityToken);
			}
			if (failedAttempts >= prop && isEventEnabled(EVENT_CODE_9)) {
				// Threshold reached and the event is enabled
				return true;
			} else {
				return false;
			}
		} else {
			// Check failed attempts count
			int prop = Integer.parseInt(System.getProperty("", B("")));
			if (failedAttempts == prop) {
				// Send mail
				reportEvent(request, EVENT_CODE_1, B("")+
						ClientAddressResolver.getClientIp(request)+B("")
						+ B(""), entityToken);
			}
			if (failedAttempts >= prop && isEventEnabled(EVENT_CODE_1)) {
				// Threshold reached and the event is enabled
				return true;
			} else {
				return false;
			}
		}
	}


	public void sendReport(ActionLog log) {
		String newline = "\r\n";
		String subject = B("");
		StringBuffer buff = new StringBuffer();
		buff.append(buildHeader());
		buff.append(B("")+newline);
		buff.append(newline);
		buff.append(B("")+FileUtil2.formatDate(log.getStartTime())+newline);
		buff.append(B("")+FileUtil2.formatDate(log.getEndTime())+newline);
		buff.append(B("")+log.getSuccessCount()+newline);
		buff.append(B("")+log.getWarningCount()+newline);
		buff.append(B("")+log.getErrorCount()+newline);
		if (log.getInfoCount()>0) {
			buff.append(B("")+log.getInfoCount()+newline);
		}
		if (log.getErrorCount() > 0) {
			buff.append(newline);
			buff.append(B("")+newline);
			buff.append(B(""));
			buff.append(newline);
			buff.append(B("")+newline);
		}
		buff.append(newline);
		List<File> attachments = null;
		if (log.getSuccessCount() > 0 || log.getErrorCount() > 0) {
			buff.append(B(""));
			attachments = new ArrayList<File>();
			attachments.add(log.getLogFile());
		} else {
			buff.append(B(""));			
		}
		sendMailToAdmin(subject, buff.toString(), attachments);
	}	
	
	/**
	 * Send mail to administrator
	 * 
	 * @param subject
	 * 				Subject
	 * @param body
	 * 				Body
	 * @param attachments
	 * 				Attachments
	 */
	private void sendMailToAdmin(String subject, String body, List<File> attachments) {
		String adminEmail = AppConfig.getInstance().getStringValue("");
		try {
			EmailSender s = new EmailSender();
			s.sendMailWithOptions(
					adminEmail,  // From
					B(""), //Overwrite From
						adminEmail,
						"",
						"",
						subject,
						body,
						attachments,
						false,
						true,
						true);
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, B("")+subject+B("")+e.getMessage());
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String describe() {
		return B("");
	}

	/**
	 * Send test email
	 * 
	 * @param fullName
	 * 			Name to put in the mail
	 * @param email
	 *  		Email address to send to
	 */
	public void sendTestMail(String fullName, String email) {
		if (!MailUtil.isValidEmail(email)) {
			LoggingFW.log(30000, this, B("")+email+B(""));
			return;
		}
		String fileName = B("");
		File f = new File(StaticConfig.getInstance().getConfigFolder() + fileName);
		if (!f.exists()) {
			// Generate the template file if it does not yet exist
			String resourcePath = B("");
			try {
				String content = FileUtil2.readResource(resourcePath, 5000);
				FileUtil2.writeText(f, content);
			} catch (Throwable e) {
				LoggingFW.log(40000, this, B("")+resourcePath+B("")+e.getMessage());
				return;
			}
		}
		if (!f.exists()) {
			LoggingFW.log(40000, this, B(""));
			return;
		}
		try {
			String template = FileUtil2.readFile(f);
			String subject = System.getProperty("", B(""));
			String target = AppConfig.getInstance().getStringValue("");

			// Generate body from the template
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put(B(""), fullName == null? "": fullName);
			table.put(B(""), target);
			String body = FileUtil2.fillTemplate(template, table, B(""));

			// Send the mail
			EmailSender s = new EmailSender();
			s.sendNotification(
					email, 				// To
					subject,			// Subject
					body				// Body
					);
		} catch (IOException e) {
			LoggingFW.log(40000, this, B("")+e.getMessage());
		}
	}
	
	/**
	 * Purge entries that are older than 1 hour
	 */
	private void purgeStaleEntries() {
		Enumeration<String> eum = lastSentTimes.keys();
		List<String> al = new ArrayList<String>();
		while (eum.hasMoreElements()) {
			Object key = eum.nextElement();
			Long ll = lastSentTimes.get(key);
			if (ll != null) {
				if (ll < System.currentTimeMillis() - 60 * 60 * 1000L) {
					// Entry is older than 1 hour, so queue for deletion
					al.add((String) key);
				}
			}
			
			
		}
		int count = 0;
		while (count < al.size()) {
			String key = al.get(count++);
			lastSentTimes.remove(key);
		}
	}

	/**
	 * Send customer support mail
	 * 
	 * @param fromTool
	 * 				Name to put in the mail
	 * @param type
	 * 				Type of the request
	 * @param body
	 * 				Body of the request
	 */
	public void sendSupportEmail(String fromTool, String type, String body) {
		String recepient;
		if (!MailUtil.isValidEmail(recepient = AppConfig.getInstance().getStringValue(""))) {
			LoggingFW.log(30000, this, B("")+recepient);
			return;
		}
		AppConfig cfg = AppConfig.getInstance();
		if (!BitUtils.hasBits(cfg.getLongValue(""), 128L)) {
			// Support emails are disabled
			return;
		}
		
		
		String fileName = B("");
		File f = new File(StaticConfig.getInstance().getConfigFolder() + fileName);
		if (!f.exists()) {
			// Generate the template file if it does not yet exist
			String resourcePath = B("");
			try {
				String content = FileUtil2.readResource(resourcePath, 5000);
				FileUtil2.writeText(f, content);
			} catch (Throwable e) {
				LoggingFW.log(40000, this, B("")+resourcePath+B("")+e.getMessage());
				return;
			}
		}
		if (!f.exists()) {
			LoggingFW.log(40000, this, B(""));
			return;
		}
		try {
			String template = FileUtil2.readFile(f);
			String subject = System.getProperty("", 
					B("")+type);

			/***********
			 * Classify the request
			 */
			ParseResult obj = new Parser(body).parse();
			
			// Generate body from the template
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put(B(""), fromTool == null? "": fromTool);
			table.put(B(""), obj.classify());
			table.put(B(""), obj.getValue());
			table.put(B(""), obj.getKey());
			table.put(B(""), obj.getDetail());
			table.put(B(""), obj.getSource());
			table.put(B(""), type);
			table.put(B(""), FileUtil2.currentTimestamp());
			table.put(B(""), Exemptions.getHostNameQuietly());
			String data = FileUtil2.fillTemplate(template, table, B(""));

			// Send the mail
			EmailSender s = new EmailSender();
			
			s.sendNotification(
					recepient, 				// To
					subject,			// Subject
					data				// Body
					);
		} catch (IOException e) {
			LoggingFW.log(40000, this, B("")+e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this, B("")+e.getClass().getName()+B("")+e.getMessage(), e);
		}


	}

	public void sendUserDigest(UserHolder user, String subpage, int days) {
		String fileName = B("");
		String template = FileUtil2.loadTemplate(fileName,
				new File(StaticConfig.getInstance().getConfigFolder(), B("")));
		if (template == null || template.isEmpty()) {
			LoggingFW.log(40000, this, B("")+fileName+B(""));
			return;
		}

		long oldestLogDate = System.currentTimeMillis() - 		// Oldest file we pulled
				(24*60*60*1000L) * days;

		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("", user.getFullNameNeverBlank());
		table.put(B(""), FileUtil2.formatDate(oldestLogDate));
		table.put(B(""), days + "");
		table.put(B(""), subpage);

		// Add common tokens
		try {
			table.put(B(""), LinkRegistry.getLink(
					true))
					;
		} catch (VelroniaException e) {
			// Fall back to a blank value
			LoggingFW.log(30000, this, B("")+e.getMessage());
			table.put(B(""), "");
		}
		
		// Replace tokens and send the mail
		String htmlBody = FileUtil2.fillTemplate(template, table, B(""));

		subpage = System.getProperty("", B(""));

		sendMailWithAttachments(
				user.getEmail(),				// Client's email addresss
				subpage,							// Subject
				htmlBody,							// Body
				null);										// Attachments
		
	}

	/**
	 * Send status report
	 */
	public void sendStatusReport() {
		String subject = B("");
		StringBuffer buff = new StringBuffer();
		buff.append(buildHeader());
		buff.append(B(""));

		buff.append(SettingsStore.getInstance().getSettingsFile().getAbsolutePath());
		buff.append(B(""));
		buff.append(B(""));
		buff.append(B("") + FileUtil2.formatDate(SettingsStore.getInstance().getCreationDate()) + "\r\n");
		buff.append(B("") + SettingsStore.getInstance().getHostName());
		sendMessage(subject, buff.toString());
	}
	
}
