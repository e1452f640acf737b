/*
 * Sends administrative e-mails: alerts raised from backup outcomes and page renders, run reports,
 * diagnostics, a throttled periodic status, and templated mails built from files in the config
 * folder. One lazily created instance registers itself as a listener with BackupManager and
 * implements the PageRenderer callbacks shouldRender and renderPage. Alerts go through
 * sendIfEnabled, which logs, checks isLevelEnabled against Settings, and then lets sendAlert fill
 * a body template and hand it to EmailSender. Report-style methods build a CRLF text body, usually
 * starting with buildSystemInfo, and send it through sendMail or sendMessage. The sentTimes table
 * is the only shared mutable state; it throttles the periodic status and is pruned of hour-old
 * entries.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.BitMask;
import com.velronia.util.ClientAddress;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.x.useragent.ClientInfo;
import com.velronia.x.useragent.UserAgentParser;
import com.velronia.sradef.backup.BackupManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.web2.PageRenderer;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.cache.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Singleton: the private constructor registers the instance with BackupManager, so creating it has
 * that side effect.
 */
public class AlertManager implements PageRenderer {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AlertManager instance	= null;

	/**
	 * Alert levels 0 to 9, declared out of order; isLevelEnabled and getLevelName switch on these
	 * values, so a new level needs a case in both.
	 */
	public static final int LEVEL_2 =2;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_6 = 6;
	public static final int LEVEL_0 = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_9 = 9;
	/**
	 * Maps a key to the time in milliseconds it was last sent; sendPeriodicStatus writes to it and
	 * purgeOldEntries prunes it.
	 */
	private Hashtable <String, Long> sentTimes = new Hashtable <String, Long> ();
	public static final int LEVEL_8 = 8;
	public static final int LEVEL_7 = 7;
	public static final int LEVEL_5 = 5;
	public static final int LEVEL_3 = 3;

	/**
	 * Success outcomes use LEVEL_9 and failures use LEVEL_1. The result is true once the count is
	 * at or above the limit and the level is enabled, but mail goes out only at equality. With a
	 * limit of 3, count 3 sends one alert and returns true; counts 4 and 5 return true without
	 * sending again.
	 */
	@Override
	public boolean shouldRender (HttpServletRequest request, String userId, String supplement1, int backupStatusCode, boolean success){

		if (success){

			// The limit is read from a system property on every call, so a change takes effect at
			// once; a non-numeric value makes parseInt throw NumberFormatException.
			int limit = Integer.parseInt(
					System.getProperty(
							"",
							StringDecoder.decode("")
					)
			);

			// An alert is raised only when the count reaches the limit exactly
			if (backupStatusCode==limit){
				sendIfEnabled(
						request,
						LEVEL_9,
						new StringBuilder()
						.append(
								StringDecoder.decode("")
						)
						.append(userId)
						.append(
								StringDecoder.decode("")
						)
						.append(
								StringDecoder.decode("")
						)
						.toString(),
						userId
				);
			}
			return (backupStatusCode>=limit && isLevelEnabled(LEVEL_9));
		}
		else{
			int limit = Integer.parseInt(
					System.getProperty(
							"",
							StringDecoder.decode("")
					)
			);
			// The failure alert puts the client address into the supplement text, while the
			// success alert puts the user id there.
			if (backupStatusCode == limit){
				sendIfEnabled(
						request,
						LEVEL_1,
						new StringBuilder()
						.append(
								StringDecoder.decode("")
						)
						.append(
								ClientAddress.getClientAddress(request)
						)
						.append(
								StringDecoder.decode("")
						)
						.append(
								StringDecoder.decode("")
						)
						.toString(),
						userId
				);
			}
			return (backupStatusCode>=limit && isLevelEnabled(LEVEL_1));
		}
	}
	/**
	 * Sends with the configured address in both the first and third argument positions. A mail
	 * failure is logged at level 40000 and swallowed, so callers never see it.
	 */
	private void sendMail(String subject, String body, List <File> attachements){
		String fromAddress = Settings.getInstance().getString("");
		EmailSender mailSender = new EmailSender();
		try {
			mailSender.sendEmail(fromAddress, StringDecoder.decode(""), fromAddress, "", "", subject, body, attachements, false, true, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(subject).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	/**
	 * Generates a text containing key system information that can be used in the body of a mail.
	 * @return The system information text
	 */
	public String buildSystemInfo(){
		String CR =  "\r\n";
		// Host name and first valid address are looked up again on every call, and each line ends
		// in CRLF.
		String desc =
				new StringBuilder()
		.append(StringDecoder.decode(""))
		.append(CR)
		.append(StringDecoder.decode(""))
		.append(CR)
		.append(StringDecoder.decode(""))
		.append(NetworkUtils.getLocalHostName())
		.append(CR)
		.append(StringDecoder.decode(""))
		.append(NetworkUtils.getFirstValidAddress())
		.append(CR)
		.append(StringDecoder.decode(""))
		.append(CR)
		.append(CR)
		.toString();
		return desc;
	}

	/**
	 * Levels 0 and 1 depend on a string setting compared with a fixed value; levels 2 to 4 and 9
	 * read boolean settings; levels 5 to 8 are fixed on. Any value outside 0 to 9, such as -1 or
	 * 10, falls through to false.
	 */
	private boolean isLevelEnabled(int level){
		switch(level){
		case 0:{
			Settings settings = Settings.getInstance();
			if(settings.getString(StringDecoder.decode("")).equals("")){
				return false;
			}
			return true;
		}
		case 1:{
			Settings settings = Settings.getInstance();
			if(settings.getString(StringDecoder.decode("")).equals("")){
				return false;
			}
			return true;
		}
		case 2:{
			Settings settings = Settings.getInstance();
			return settings.getBoolean(StringDecoder.decode(""));
		}
		case 3:{
			Settings settings = Settings.getInstance();
			return settings.getBoolean(StringDecoder.decode(""));
		}
		case 4:{
			Settings settings = Settings.getInstance();
			return settings.getBoolean(StringDecoder.decode(""));
		}
		case 5:
		case 6:
		case 7:
		case 8:
			// These levels are always enabled
			return true;
		case 9:{
			Settings settings = Settings.getInstance();
			return settings.getBoolean("");
		}
		}
		return false;
	}

	/**
	 * The body holds system info, start and end times, and the success, skip and fail counts. It
	 * then adds the other count only when it is above zero, and a notice block only when failures
	 * occurred.
	 */
	public void sendReport(ScanLogWriter log){
		String CR = "\r\n";
		String subject =
				StringDecoder.decode("");
		StringBuffer buff = new StringBuffer();
		buff.append(buildSystemInfo())
		.append(StringDecoder.decode(""))
		.append(CR)
		.append(CR)
		.append(
				new StringBuilder(StringDecoder.decode(""))
				.append(
						FileUtil2.formatTime(
								log.getStartTime()
						)
				)
				.toString()
		)
		.append(CR)
		.append(
				new StringBuilder(StringDecoder.decode(""))
				.append(
						FileUtil2.formatTime(
								log.getEndTime()
						)
				)
				.toString()
		)
		.append(CR)
		.append(
				new StringBuilder(StringDecoder.decode(""))
				.append(
						log.getSuccessCount()
				)
				.toString()
		)
		.append(CR)
		.append(
				new StringBuilder(StringDecoder.decode(""))
				.append(
						log.getSkipCount()
				).toString()
		)
		.append(CR)
		.append(
				new StringBuilder(StringDecoder.decode(""))
				.append(
						log.getFailCount()
				).toString()
		)
		.append(CR);

		// Example: other count 0 leaves this line out entirely; 2 adds it with the value 2.
		if (log.getOtherCount() > 0){
			buff.append(
					new StringBuilder(StringDecoder.decode(""))
					.append(
							log.getOtherCount()
					).toString()
			)
			.append(CR);
		}

		if (log.getFailCount()>0){
			buff.append(CR)
			.append(StringDecoder.decode(""))
			.append(CR);
			buff.append(StringDecoder.decode(""));
			buff.append(CR)
			.append(StringDecoder.decode(""))
			.append(CR);
		}
		buff.append(CR);
		// Stays null when nothing was processed, so sendMail receives no attachment list. Example:
		// 0 successes, 0 failures and 5 skips send no file, while 0 successes and 2 failures
		// attach the log file.
		List <File> attachements		= null;
		// The log file is attached only when something was processed
		if (log.getSuccessCount()<=0 && log.getFailCount()<=0){
			buff.append(StringDecoder.decode(""));
		}
		else{
			buff.append(StringDecoder.decode(""));
			attachements							= new ArrayList <File>();
			attachements.add(log.getLogFile());
		}
		this.sendMail(subject, buff.toString(), attachements);
	}
	/**
	 * Sends a mail containing system information and details of the license store.
	 */
	public void sendDiagnostics(){
		// LicenseStore.getInstance() is called separately for the storage path, creation date and
		// host name; the mail goes through sendMessage with no attachments.
		String subject = StringDecoder.decode("");
		StringBuffer buff = new StringBuffer();
		buff.append(buildSystemInfo())
		.append(
				StringDecoder.decode("")
		)
		.append(
				LicenseStore.getInstance().getStorageFile().getAbsolutePath()
		)
		.append(StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(
				StringDecoder.decode("")
		)
		.append(
				FileUtil2.formatTime(
						LicenseStore.getInstance().getCreationDate()
				)
		)
		.append("\r\n")
		.append(StringDecoder.decode(""))
		.append(LicenseStore.getInstance().getHostName());
		this.sendMessage(subject, buff.toString());
	}

	/**
	 * Despite its name, toDir is the body template file in the config folder. If it is missing, a
	 * default is written first and then read back like any other template. The recipient comes
	 * from Settings and is passed in the same two argument positions as in sendMail.
	 */
	private void sendAlert(HttpServletRequest request, int level, String supplement1, String userId){
		File toDir							= null;
		String subject			= null;
		StringBuffer buff 			= null;
		String emailAddress = Settings.getInstance().getString("");
		subject				= StringDecoder.decode("");
		try{
			toDir	= new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
			// A default template is written when none exists yet
			if (!toDir.exists()){
				(
						buff		= new StringBuffer(351)
				)
				.append(StringDecoder.decode(""))
				.append("\r\n")
				.append(
						StringDecoder.decode(""))
				.append("\r\n")
				.append("\r\n")
				.append(
						StringDecoder.decode(""))
				.append("\r\n")
				.append(
						StringDecoder.decode("")).append("\r\n")
				.append(
						StringDecoder.decode("")).append("\r\n")
				.append(
						StringDecoder.decode("")).append("\r\n")
				.append(
						StringDecoder.decode("")
				);
				FileUtil2.writeFile(toDir, buff.toString());
			}
			// Reading the file after writing it means the default is used on the first alert, and
			// later edits to the file apply to every following alert.
			String bodyTemplate						= FileUtil2.readFileToString(toDir);
			Hashtable<String, String> templateData	= new Hashtable<String, String>();

			templateData.put(
					StringDecoder.decode(""),
					ClientAddress.getClientAddress(request)
			);
			templateData.put(
					StringDecoder.decode(""),
					FileUtil2.currentTime()
			);
			templateData.put(
					StringDecoder.decode(""),
					userId);
			templateData.put(
					StringDecoder.decode(""),
					getLevelName(level)
			);
			templateData.put(
					StringDecoder.decode(""),
					supplement1
			);
			// Five placeholders are filled: client address, current time, user id, level name and
			// the supplement text.
			String body					= FileUtil2.fillTemplate(bodyTemplate, templateData);
			EmailSender mailSender		= new EmailSender();
			mailSender.sendEmail(emailAddress, StringDecoder.decode(""), emailAddress, "", "", subject, body, null, false, true, true);
		}catch (FileNotFoundException e){
			LoggingFW.log(40000, this, e.getMessage());
		}catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	/**
	 * Lazy creation: the first call builds the instance and so also registers it with
	 * BackupManager.
	 */
	public static AlertManager getInstance(){
		if(instance==null){
			instance	= new AlertManager();
		}
		return instance;
	}

	/**
	 * The listener is added before BackupManager is enabled from a boolean setting.
	 */
	private AlertManager(){
		BackupManager.getInstance().addListener(this);
		BackupManager.getInstance().setEnabled(Settings.getInstance().getBoolean(""));
	}

	/**
	 * When wholeStory is true the method returns at once: no alert, no audit entry and no cache
	 * touch.
	 */
	@Override
	public void renderPage(HttpServletRequest request, String msgNo, String supplement, boolean isSucess, int level, boolean wholeStory){

		if (wholeStory){
			return;
		}
		// The threshold is a system property parsed on each call. Example: with a threshold of 5,
		// a failure at level 7 raises a LEVEL_0 alert naming msgNo, while a failure at level 3 is
		// only audited.
		if (!isSucess && level>=Integer.parseInt(System.getProperty("", StringDecoder.decode("")))){
			sendIfEnabled(request, LEVEL_0, new StringBuilder().append(StringDecoder.decode("")).append(msgNo).toString(), msgNo);
		}
		// Both outcomes are audited with msgNo and a different suffix; only success also touches
		// the CacheManager entry for msgNo.
		if (isSucess){
			AuditLogger.getInstance().log(
					request,
					1,
					new StringBuilder(String.valueOf(msgNo)).append(
							StringDecoder.decode("")
					).toString()
			);
			CacheManager.getInstance().touch(msgNo);
		}
		else{
			AuditLogger.getInstance().log(
					request,
					1,
					new StringBuilder(String.valueOf(msgNo)).append(
							StringDecoder.decode("")
					).toString()
			);
		}
	}


	/**
	 * Sends a templated notification about the given folder.
	 * @param folder	The cache folder the notification is about
	 * @param prefix	Value placed into the template
	 * @param dayCount 	The number of days to go back
	 */
	public void sendLogFile(CacheFolder folder, String prefix, int dayCount){
		// messageName first holds the template name and is later reused to hold the filled body. A
		// null or empty template skips sending and logs an error instead.
		String messageName				= StringDecoder.decode("");
		String desc						= FileUtil2.readFile(messageName, new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")));
		if (desc!=null && !desc.isEmpty()){
			// The 1000L literal makes this long arithmetic. For 30 days the product is
			// 2,592,000,000 ms, which is above the int maximum of 2,147,483,647 and would overflow
			// in int math.
			long startTime							= System.currentTimeMillis() - (1000L * 60 * 60 * 24 * dayCount);
			Hashtable <String, String> inputs		= new Hashtable <String, String>();
			inputs.put(
					"", folder.getDisplayName()
			);
			inputs.put(
					StringDecoder.decode(""),
					FileUtil2.formatTime(startTime)
			);
			inputs.put(
					StringDecoder.decode(""),
					dayCount+""
			);
			inputs.put(
					StringDecoder.decode(""),
					prefix);
			// If AccessRouter.resolve fails, the error is logged at level 30000 and a placeholder
			// value is put in, so the mail is still sent.
			try{
				inputs.put(
						StringDecoder.decode(""),
						AccessRouter.resolve(true, false)
				);
			}catch (VelroniaException e){
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
				inputs.put(
						StringDecoder.decode(""),
						""
				);
			}
			messageName								= FileUtil2.fillTemplate(desc, inputs, StringDecoder.decode(""));
			String subject				= System.getProperty("", StringDecoder.decode(""));
			// The folder title goes in the third argument position of sendEmail, with no
			// attachments.
			sendMailWithAttachments(folder.getTitle(), subject, messageName, null);
		}
		else{
			LoggingFW.log(40000, this, StringDecoder.decode("") + messageName + StringDecoder.decode(""));
		}
	}

	/**
	 * LEVEL_5 and LEVEL_8 have no case and fall to the default branch. The name is padded to 15
	 * characters in sendIfEnabled and filled into the alert template.
	 */
	private String getLevelName(int level){
		switch(level){
		case LEVEL_0:
			return StringDecoder.decode("");
		case LEVEL_1:
			return StringDecoder.decode("");
		case LEVEL_2:
			return StringDecoder.decode("");
		case LEVEL_3:
			return StringDecoder.decode("");
		case LEVEL_4:
			return StringDecoder.decode("");
		case LEVEL_6:
			return StringDecoder.decode("");
		case LEVEL_7:
			return StringDecoder.decode("");
		case LEVEL_9:
			return StringDecoder.decode("");
		default:
			return "";
		}
	}
	private void sendMessage(String subject, String body){
		sendMail(subject, body, null);
	}

	/**
	 * Runs in two passes, first collecting keys older than 3,600,000 ms and then removing them, so
	 * the table is not changed while its keys are enumerated.
	 */
	private void purgeOldEntries(){
		Enumeration <String> keys	= sentTimes.keys();
		List <String> toRemoves		= null;
		String key			= null;
		Long time 			= null;
		// Entries older than one hour are removed
		for(toRemoves = new ArrayList <String>(); keys.hasMoreElements();){
			key							= keys.nextElement();
			if ((time = sentTimes.get(key))!=null && time < (System.currentTimeMillis()-(1000 * 60 * 60 * 1))){
				toRemoves.add(key);
			}
		}
		int count			= 0;
		// count and i advance together, so each collected key is removed exactly once.
		for (int i=0; i<toRemoves.size(); i++){
			sentTimes.remove(toRemoves.get(count++));
		}
	}
	/**
	 * Logs the alert and sends it if its level is enabled.
	 * @param request		The HTTP Servlet request
	 * @param level			The alert level
	 * @param supplement1	Supplement on message
	 * @param userId		The user id the alert relates to
	 * @return true if the alert was sent
	 */
	public boolean sendIfEnabled(HttpServletRequest request, int level, String supplement1, String userId){
		// The log line holds the level name padded to 15 characters, followed by the supplement,
		// and is written at level 10000 whether or not the level is enabled.
		String name	= new StringBuilder()
		.append(
				StringDecoder.decode("")
		)
		.append(
				FileUtil2.padRight(getLevelName(level), 15, ' ')
		)
		.append(
				StringDecoder.decode("")
		)
		.append(supplement1)
		.toString();
		LoggingFW.log(
				10000,
				StringDecoder.decode(""),
				name);
		// True only reports that sendAlert was called. sendAlert logs and swallows its own file
		// and mail errors, so it does not confirm delivery.
		if (isLevelEnabled(level)){
			LoggingFW.log(
					20000,
					this,
					StringDecoder.decode(""));
			sendAlert(request, level, supplement1, userId);
			return true;
		}else{
			LoggingFW.log(
					20000,
					this,
					StringDecoder.decode("")
			);
			return false;
		}
	}

	/**
	 * Callers pass a folder title as fileToSend, which goes in the third argument position and
	 * into the failure log. Unlike sendMail, the ninth flag is true. Errors are logged and
	 * swallowed.
	 */
	private void sendMailWithAttachments(String fileToSend, String subject, String body, List <File> attachements){
		String fromAddress = Settings.getInstance().getString("");
		EmailSender mailSender = new EmailSender();
		try {
			mailSender.sendEmail(fromAddress, StringDecoder.decode(""), fileToSend, "", "", subject, body, attachements, true, true, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode(""))
					.append(fileToSend).append(StringDecoder.decode("")).append(subject).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	/**
	 * Sends a templated mail listing the given results for the folder.
	 * @param folder	The cache folder the mail is about
	 * @param results	Lines placed into the template
	 * @param dayCount	The number of days to go back
	 */
	public void sendLogFiles(CacheFolder folder, List<String> results, int dayCount){
		// Returns before any file is read when a system property matches a fixed value, ignoring
		// case.
		String messageName				= StringDecoder.decode("");
		if(System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase("")){
			return;
		}
		String desc						= FileUtil2.readFile(messageName, new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode("")));
		if (desc!=null && !desc.isEmpty()){
			long startTime							= System.currentTimeMillis() - (1000L * 60 * 60 * 24 * dayCount);
			Hashtable <String, String> inputs		= new Hashtable <String, String>();
			inputs.put(
					"", folder.getDisplayName()
			);
			inputs.put(
					StringDecoder.decode(""),
					FileUtil2.formatTime(startTime)
			);
			inputs.put(
					StringDecoder.decode(""),
					dayCount+""
			);
			// The results are joined with CRLF into one template value, so an empty list gives an
			// empty value.
			inputs.put(
					StringDecoder.decode(""),
					FileUtil2.joinLines(results, "\r\n")
			);
			try{
				inputs.put(
						StringDecoder.decode(""),
						AccessRouter.resolve(true, false)
				);
			}catch (VelroniaException e){
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
				inputs.put(
						StringDecoder.decode(""),
						""
				);
			}
			messageName								= FileUtil2.fillTemplate(desc, inputs, StringDecoder.decode(""));
			String subject				= System.getProperty("", StringDecoder.decode(""));
			// A placeholder in the subject is replaced with the day count, so a dayCount of 7
			// appears as 7 in the subject.
			subject						= subject.replace(StringDecoder.decode(""), dayCount+"");
			sendMailWithAttachments(folder.getTitle(), subject, messageName, null);
		}
		else{
			LoggingFW.log(40000, this, StringDecoder.decode("") + messageName + StringDecoder.decode(""));
		}
	}

	/**
	 * Sends the periodic status unless it was already sent within the last 10 minutes, and purges
	 * old entries from the cache of sent times.
	 */
	public void sendPeriodicStatus(){
		Long time	= sentTimes.get(
				StringDecoder.decode("")
		);
		// The window is 600,000 ms and the comparison is inclusive. If the last send was at T, a
		// call at T+5 minutes does nothing and a call at exactly T+10 minutes sends.
		if(time==null || time<=System.currentTimeMillis()-(1000*60*10)){
			// The time is stored before the mail is built, so a send that fails still blocks
			// retries for ten minutes.
			sentTimes.put(
					StringDecoder.decode(""),
					new Long(
							System.currentTimeMillis()
					)
			);
			// Purging happens only on the sending path; the key just refreshed is never older than
			// an hour, so it survives.
			purgeOldEntries();
			LoggingFW.log(10000,
					StringDecoder.decode(""),
					StringDecoder.decode(""));
			// Only this file's absolute path is placed in the body; the file itself is not read or
			// attached.
			File toDir				= new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			StringBuffer buff;(buff = new StringBuffer())
			.append(
					StringDecoder.decode("")
			)
			.append(NetworkUtils.getLocalHostName())
			.append(
					StringDecoder.decode("")
			)
			.append(
					NetworkUtils.getFirstValidAddress()
					)
			.append(
					StringDecoder.decode("")
			)
			.append(StringDecoder.decode(""))
			.append(
					new StringBuilder(StringDecoder.decode(""))
					.append(toDir.getAbsolutePath())
					.append(StringDecoder.decode(""))
					.toString()
			)
			.append(StringDecoder.decode(""));
			sendMessage(StringDecoder.decode(""), buff.toString());
		}
	}
	/**
	 * Sends a templated notification e-mail describing an operation and the client that performed it.
	 */
	public void sendTemplatedMail(String userId, String operation, String userAgent){
		// The recipient must pass MailUtil.isValidEmail; otherwise the method logs at level 30000
		// and returns.
		String toEmail			= Settings.getInstance().getString("");
		if (!MailUtil.isValidEmail(toEmail)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + toEmail);
			return;
		}
		// Sending also requires bit value 128 to be set in a long setting; otherwise the method
		// returns silently.
		if (!BitMask.hasAllLongBits(Settings.getInstance().getLongValue(""), 128L)){
			return;
		}
		String molToSend		= StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
		File file				= new File(molToSend);
		// A missing template is created from a default padded to 5000 characters. If writing
		// fails, for any Throwable, the method logs and returns without sending.
		if (!file.exists()){
			String defaultHtml = StringDecoder.decode("");
			try {
				FileUtil2.writeFile(file, FileUtil2.padTo(defaultHtml, 5000));
			} catch (Throwable e) {
				LoggingFW.log(
						40000,
						this,
						StringDecoder.decode("") + defaultHtml + StringDecoder.decode("")
						+
						e.getMessage()
				);
				return;
			}
		}
		// Checked again because the default may not have been needed; the else branch logs when
		// the file is still absent.
		if (file.exists()){
			try {
				String html							                = FileUtil2.readFileToString(file);
				String subject					                = System.getProperty("",
						StringDecoder.decode("") + operation
						);

				Hashtable <String, String> inputs	                = new Hashtable <String, String>();
				// The user agent string is parsed once, and its operating system, raw string,
				// product, version and source each fill a placeholder.
				UserAgentParser agentParser		                    = new UserAgentParser(userAgent);
				ClientInfo agent				                    = agentParser.parse();
				// A null userId becomes an empty value, so the template never receives null for
				// it.
				inputs.put(StringDecoder.decode(""), userId == null ? "" : userId);
				inputs.put(
						StringDecoder.decode(""),
						agent.getOperatingSystem()
				);
				inputs.put(
						StringDecoder.decode(""),
						agent.getUserAgent()
				);
				inputs.put(
						StringDecoder.decode(""),
						agent.getProduct()
				);
				inputs.put(
						StringDecoder.decode(""),
						agent.getVersion()
				);
				inputs.put(
						StringDecoder.decode(""),
						agent.getSource()
				);
				inputs.put(
						StringDecoder.decode(""),
						operation
				);
				inputs.put(
						StringDecoder.decode(""),
						FileUtil2.currentTime()
				);
				inputs.put(
						StringDecoder.decode(""),
						NetworkUtils.getLocalHostName()
				);
				html						            = FileUtil2.fillTemplate(html, inputs, StringDecoder.decode(""));
				// sendMessageQuietly is used here. Any other Throwable is logged with its class
				// name and stack, so this method does not throw.
				new EmailSender().sendMessageQuietly(toEmail, subject, html);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			catch (Throwable t) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage(), t);
			}
		}
		else{
			LoggingFW.log(
					40000,
					this,
					StringDecoder.decode("")) ;
		}
	}

	/**
	 * Sends a templated e-mail to the given address.
	 * @param toEmail	Value placed into the template
	 * @param ccEmail	The address the mail is sent to
	 */
	public void sendMailTo(String toEmail, String ccEmail){
		// ccEmail is the address that actually receives the mail, so it alone is validated;
		// toEmail is only filled into the template.
		if (!MailUtil.isValidEmail(ccEmail)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + ccEmail + StringDecoder.decode(""));
			return;
		}
		String molToSend		= StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
		File file				= new File(molToSend);
		if (!file.exists()){
			String defaultHtml	= StringDecoder.decode("");
			try {
				FileUtil2.writeFile(file, FileUtil2.padTo(defaultHtml, 5000));
			} catch (Throwable e) {
				LoggingFW.log(
						40000,
						this,
						StringDecoder.decode("") + defaultHtml + StringDecoder.decode("") +
						e.getMessage()
				);
				return;
			}
		}
		if (!file.exists()){
			LoggingFW.log(
					40000,
					this,
					StringDecoder.decode(""));
		}
		else{
			try{
				String html			= FileUtil2.readFileToString(file);
				String subject		= System.getProperty("",
						StringDecoder.decode(""));
				Hashtable <String, String> inputs	= new Hashtable <String, String>();
				// A null toEmail becomes an empty value; the second placeholder comes from a
				// string setting.
				inputs.put(
						StringDecoder.decode(""),
						toEmail == null ? "" : toEmail
				);
				inputs.put(
						StringDecoder.decode(""),
						Settings.getInstance().getString("")
				);
				html								= FileUtil2.fillTemplate(html, inputs, StringDecoder.decode(""));
				// Only IOException is caught here, unlike sendTemplatedMail, which also catches
				// Throwable.
				new EmailSender().sendMessageQuietly(ccEmail, subject, html);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}

	/**
	 * Name this renderer reports to the PageRenderer contract.
	 */
	@Override
	public String getPageName() {
		return StringDecoder.decode("");
	}
}
