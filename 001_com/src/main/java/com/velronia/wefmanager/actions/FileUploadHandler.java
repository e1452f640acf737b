/*
 * Handles one upload request and the files it brings in. handleRequest checks the session's
 * mounting point, an optional CSRF token, folder availability and quota, then calls the inherited
 * uploadFilesWithSubdir. The base-class hooks it overrides are createTargetFile, which picks each
 * destination, and onFileSaved, which acts on each written file. createTargetFile refuses names
 * that resolve outside the parent folder, applies the harmful-extension setting, protects
 * checked-out files, journals the upload and renames on collision; onFileSaved virus-scans and may
 * encrypt. For every accepted file handleRequest then sends an email through
 * sendUploadNotification, refreshes folder caches and stores the upload time in the session, which
 * validateCsrfToken reads later.
 */
package com.velronia.wefmanager.actions;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.cache.CacheManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.journal.FileOperation;
import com.velronia.journal.JournalManager;
import com.velronia.core.session.SessionRegistry;
import com.velronia.core.session.ShareSession;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.handlers.FileUploadAction;
import com.velronia.sradef.model.ImageFile;
import com.velronia.sradef.validation.input.InputValidator;
import com.velronia.wefmanager.antivirus.AntiVirusConfig;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.OptionState;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.AlertManager;
import com.velronia.wefmanager.license2.ConnectionSettings;
import com.velronia.wefmanager.license2.CsrfTokenManager;
import com.velronia.wefmanager.license2.DfdHolderStore;
import com.velronia.wefmanager.license2.EmailSender;
import com.velronia.wefmanager.license2.ExtensionFilter;
import com.velronia.wefmanager.license2.FileLockInfo;
import com.velronia.wefmanager.license2.LicenseStore;
import com.velronia.wefmanager.license2.LockedFileRegistry;
import com.velronia.wefmanager.meta.FileAttributes;
import com.velronia.wefmanager.upload2.UploadNotifier;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Every method reads the inherited request, response and dispatcher fields, so none of them is
 * meaningful outside the handling of a request.
 */
public class FileUploadHandler extends FileUploadAction {
	
	/**
	 * Log category for CSRF token rejections; onFileSaved also uses it for its
	 * successful-encryption message.
	 */
	private static final String UPLOAD_CSRF_TAG = "UploadCsrf";
	
	/**
	 * Session key whose value handleRequest writes as a decimal String of
	 * System.currentTimeMillis() and validateCsrfToken parses back with Long.parseLong, so the
	 * stored type must stay String.
	 */
	private static final String LAST_UPLOAD_REQUEST_TIME = "LastUploadRequestTime";
	
	/*
	 * Called after the file is saved. 
	 */
	@Override
	protected void onFileSaved(File targetFile) {
		
		// Mounting point with one trailing decoded suffix character removed, the same cleanup used
		// in handleRequest and isWithinQuota.
		String mountingPointActual = getCurrentMountingPoint();
		// Prefers the session PLC user name when originalOperator matches, otherwise the
		// dispatcher's logged-in user.
		String currentUserName = getCurrentUserName();
		
		/* Sanity check */
		if (currentUserName == null && mountingPointActual.equals("SYNAMAN_USER_HOME")) {
			// A home-folder upload with no resolvable user is logged and left as written, skipping
			// both the virus scan and encryption.
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}
		
		/* Test for viruses first */
		ScanResult r;
		// Scanning runs only at license level 3 or higher; a non-null ScanResult means an
		// infection was found, and lower levels go straight to the encryption step.
		if (LicenseLimits.getInstance().getLevel()>=3) {
			if ( (r = AntiVirusConfig.getInstance().scan(targetFile)) !=null ) {
				
				/* Notify immediately after detection, before the file is deleted or moved */
				String clientTag = StringDecoder.decode("")+ ClientAddress.getClientAddress(request)+ StringDecoder.decode("")+ currentUserName;
				AntiVirusConfig.getInstance().notifyInfection(targetFile, request, r, currentUserName);

				// Either the file is deleted or it is renamed by appending a decoded suffix to its
				// absolute path; both branches end at the return below, so an infected file is
				// never encrypted.
				if (AntiVirusConfig.getInstance().isDeleteInfected()) {
					LoggingFW.log(10000, "ANTI_VIRUS_LOG", StringDecoder.decode("")+targetFile+clientTag);
					targetFile.delete();
				
				} else {
					File infectedFile = new File(targetFile.getAbsolutePath()+StringDecoder.decode(""));
					LoggingFW.log(10000, "ANTI_VIRUS_LOG", StringDecoder.decode("")+targetFile+StringDecoder.decode("")+infectedFile+clientTag);
					// A failed move is only logged, so the infected file then stays at its
					// original path under its original name.
					if(!FileInfoReporter.createOperations().moveFile(targetFile, infectedFile)) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
				}
				return;
			} 
		}
		
		boolean spaceAllocated = false;
		
		// The account manager decides per mounting point and user whether encryption applies; when
		// it returns false the file stays unencrypted.
		spaceAllocated = AccountManager.getInstance().isAllowed(mountingPointActual, currentUserName);
		
		/* Encrypt the uploaded file when allowed for this folder */
		if (spaceAllocated) {
			
			// The same license-store key is used for every encrypted upload.
			String secretKey = LicenseStore.getInstance().getEncryptionKey();
			FileEncryptor fe = new FileEncryptor();

			int rc;
			// encryptFile returns 1 on success; any other code is logged with its value. Because
			// onFileSaved returns void, the failure does not reach the upload caller.
			if ( (rc=fe.encryptFile(targetFile, secretKey)) !=1) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + rc);
				return;
				
			} else {
				// On success the encrypted file's path is logged under the UploadCsrf category.
				if (rc==1) {
					LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode("") + targetFile);
				}
			}
		}
	}
	
	/*
	 * Send email notification to the receivers of an upload
	 */
	public void sendUploadNotification(String currentFolderName, File targetFile, boolean success, long uploadTime, String comment) {
	
		// This session attribute is set for quick-share uploads; null sends the code down the
		// public-link branch below.
		SharedFolder sharedFolder = (SharedFolder)request.getSession().getAttribute("QSFolderName4Upload");
		boolean isOperationBehalfQSDepositor = request.getSession().getAttribute("InhouseUserUploadingFileForQS")!=null;

		// An in-house user uploading for a quick-share depositor gets no notification.
		// handleRequest clears this attribute only after its file loop, so it suppresses mail for
		// every file of that batch.
		if(isOperationBehalfQSDepositor) return;
		
		StringBuffer toReceiver = new StringBuffer();
		String filePath;
		String ownerName;
		String userDescription;
		
		boolean fromPublicLink = true;
		// 4 marks a public-link upload and 3 a quick share; later it selects the path label and
		// the mounting-point value put into the template table.
		int linkFlag = 4;
		
		CacheFolder entry0;
		
		/* 
		 * The upload comes either from a public link or from a quick share
		 */
		if (sharedFolder==null) {
			
			/* Public Upload */
			String userName = dispatcher.getUserName();
			// Without a logged-in user, the public-link user name stored in the session identifies
			// the account.
			if (userName==null) {
				userName = (String)request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
			}
			CacheFolder entry = AccountManager.getInstance().getFolder(userName);
			
			CacheEntry2 cacheEntry;
			// An unknown folder for this account is logged and no mail is sent.
			if ( (cacheEntry=AccountManager.getInstance().findEntry(currentFolderName, entry)) ==null ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			
			// With a file the path is taken relative to the cache entry; without one the folder's
			// own path is used.
			if (targetFile!=null) {
				filePath = cacheEntry.relativePath(targetFile);
				entry0 = entry;
			} else { 
				filePath = cacheEntry.getPath();	// Folder path
				entry0 = entry;
			}
			
			ownerName = entry0.getName();
			userDescription = entry.getDescription();
			
			// Joins the labels of enabled items with a decoded separator, with none before the
			// first; for items A on, B off, C on, the result is A, separator, C.
			for (int i=0; i<cacheEntry.getItems().size(); i++) {
				if (((OptionState)cacheEntry.getItems().get(i)).isEnabled()) {
					if (toReceiver.length()==0) {
						toReceiver.append(((OptionState)cacheEntry.getItems().get(i)).getLabel());
					} else {
						toReceiver.append(StringDecoder.decode("")).append(((OptionState)cacheEntry.getItems().get(i)).getLabel());
					}
				}
			}
			
			// If file is uploaded from public link then public link creator should also be notified
			if (request.getAttribute("NotifyToPublicLinkCreator")!=null) {
				// The creator id is swapped for the account title when that account exists;
				// otherwise the raw id is used.
				String sId = (String)request.getAttribute("NotifyToPublicLinkCreator");
					
				entry = AccountManager.getInstance().getFolder(sId);
				if (entry!=null) {
					sId = entry.getTitle();
				}
				// Appended only when not already contained, by case-insensitive substring match:
				// with Ann in the list, a creator titled ann is not added again.
				if (toReceiver.toString().toLowerCase().indexOf(sId.toLowerCase())==-1) {
					if (toReceiver.length()==0) {
						toReceiver.append(sId);
					} else {
						toReceiver.append(StringDecoder.decode("")).append(sId);
					}
				}
			}

		} else {

			/* Quick Share Upload */
			linkFlag = 3;
			// For a quick share the owner comes from the shared folder's path, and the file path
			// is its title followed directly by the file name.
			ownerName = sharedFolder.getPath();
			filePath = sharedFolder.getTitle()+""+targetFile.getName();

			entry0 = AccountManager.getInstance().getFolder(ownerName);
			if (entry0!=null) {
				userDescription = entry0.getDescription();
			} else {
				userDescription = "";
			}
			toReceiver.append(entry0.getTitle());

		}

		// With no recipients the method stops before reading the template, so the upload comment
		// is also not saved as the file's comment.
		if (toReceiver.length()==0) {
			return;
		}

		boolean noPassword =true; 
		// An empty or missing template switches to the alternate source and clears noPassword;
		// that flag later selects the email-merge format, the render mode and the send method.
		String template = readCsrfKeyFile();
		if (template==null || template.isEmpty()) {
			template = readCsrfKeyOrDefault();
			noPassword = false;
		}
		
		// eu4PL means End User for public link
		String eu4PL_FullName = request.getAttribute("PublicLinkEndUserName")==null ? StringDecoder.decode("") : (String)request.getAttribute("PublicLinkEndUserName");
		String eu4PL_Email = request.getAttribute("PublicLinkEndUserEmail")==null ? StringDecoder.decode("") : (String)request.getAttribute("PublicLinkEndUserEmail");
		String eu4PL_Company = "";
		
		/*
		 * Combine the email address supplied in the upload form with the one
		 * stored in the session when the link was accessed
		 */
		String emailAtLoginTime = (String)request.getSession().getAttribute("");
		// When the session email differs case-insensitively from the form email, an empty or
		// placeholder form email is replaced by it; otherwise both are joined, in a format chosen
		// by noPassword.
		if (emailAtLoginTime!=null && !emailAtLoginTime.equalsIgnoreCase(eu4PL_Email)) {
			if (eu4PL_Email.isEmpty() || eu4PL_Email.equalsIgnoreCase(StringDecoder.decode(""))) {
				eu4PL_Email = emailAtLoginTime;
			} else {
				if (noPassword) {
					eu4PL_Email = emailAtLoginTime+ StringDecoder.decode("") + eu4PL_Email + StringDecoder.decode("");
				} else {
					eu4PL_Email = emailAtLoginTime+ StringDecoder.decode("") + eu4PL_Email;
				}
			}
		}
		
		String temp = (String)request.getSession().getAttribute("eu4PL_FullName");
		if (temp!=null) {
			eu4PL_FullName = temp;
		}
		
		temp = (String)request.getSession().getAttribute("eu4PL_Company");
		if (temp!=null) {
			eu4PL_Company = temp;
		}

		// Sender address comes from settings, with a decoded key and default.
		String aEmail = Settings.getInstance().getValue(StringDecoder.decode(""), StringDecoder.decode(""));
		
		Hashtable specialTable = new Hashtable();
		// For user type 2 a decoded fixed name replaces the folder description in the message.
		if (dispatcher.getUserType()==2) {
			specialTable.put("UserName", StringDecoder.decode(""));
		} else {
			specialTable.put("UserName", userDescription);
		}
		/*
		 * Add support for forwarded for
		 */
		String sIP;
		// The forwarded-for header is used only when the system property matches and the header is
		// present and non-empty; otherwise the direct client address is used.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))) {
			String strIP;
			if ( (strIP=request.getHeader( StringDecoder.decode(""))) != null && strIP.length()!=0) {
				sIP = FileUtils.parseForwardedFor(strIP, true);
			} else {
				sIP = ClientAddress.getClientAddress(request) ;
			}
		} else {
			sIP = ClientAddress.getClientAddress(request);
		}

		// The home-folder mounting point is shown under a decoded label instead of its internal
		// name.
		String currentMountingPoint = currentFolderName.equals("SYNAMAN_USER_HOME")?StringDecoder.decode(""):currentFolderName;
		// When the request carries precomputed link values they are used as given; otherwise
		// buildShareLink creates and saves a new link record for this file.
		if(request.getAttribute( StringDecoder.decode(""))!=null){
			specialTable.put("FileName", (String)request.getAttribute( StringDecoder.decode("")));
			specialTable.put(StringDecoder.decode(""), (String)request.getAttribute(StringDecoder.decode("")));
			specialTable.put(StringDecoder.decode(""), (String)request.getAttribute(StringDecoder.decode("")));
		} else if (targetFile!=null) {
			specialTable.put("FileName", buildShareLink (currentFolderName, filePath, targetFile.getName(), ownerName));
			specialTable.put(StringDecoder.decode(""), FileUtils.formatSize(targetFile.length()));
			if (linkFlag==3) {
				specialTable.put(StringDecoder.decode(""), targetFile.getName());
			} else {
				specialTable.put(StringDecoder.decode(""), filePath);
			}
		}
		specialTable.put(StringDecoder.decode(""), eu4PL_FullName);
		specialTable.put(StringDecoder.decode(""), eu4PL_Email);
		specialTable.put(StringDecoder.decode(""), eu4PL_Company);
		// A quick share in the quick-share mounting point gets a decoded label in place of the raw
		// mounting-point name.
		if(linkFlag==3&&currentMountingPoint.equals("QUICK_SHARE_MP")){
			specialTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else{
			specialTable.put(StringDecoder.decode(""), currentMountingPoint);
		}
		specialTable.put(StringDecoder.decode(""), FileUtils.formatDuration(uploadTime));
		specialTable.put(StringDecoder.decode(""), sIP);
		// handleRequest always passes true here, so only the success label is produced by that
		// caller.
		specialTable.put("Status", success?  StringDecoder.decode(""):StringDecoder.decode(""));
		specialTable.put(StringDecoder.decode(""), getPhysicalPath());
		// renderTemplate fills the template from the table, in a mode chosen by noPassword.
		String body = FileUtils.renderTemplate(template, specialTable, noPassword?StringDecoder.decode(""):StringDecoder.decode(""));
		
		// A comment entered in the upload dialog is appended to the message and saved as the file's comment
		if(comment!=null && comment.trim().length()>0){
			// The comment is always appended to the body. It is saved as the file's comment only
			// when the ignore setting is off, the input passes isSafeInput and a target file
			// exists; rejected input is logged with the client address.
			body += StringDecoder.decode("") + comment;
			if(!Settings.getInstance().getBoolean("ignoreCommentsFromPublicLinkUpload")){
				if(InputValidator.isSafeInput(StringDecoder.decode(""),comment,false)&&targetFile!=null){
					CacheManager.getInstance().update(FileAttributes.getCommentsKey(), targetFile, comment,StringDecoder.decode("") + sIP);
				}else{
					LoggingFW.log(30000, this, StringDecoder.decode("")+ ClientAddress.getClientAddress(request)+ StringDecoder.decode("")+comment);
				}
			}
		}
		int rc;
		// The two sender calls differ only by noPassword; only return code 3 is logged, and other
		// codes are ignored.
		if (noPassword) {
			rc = new EmailSender().sendMessageQuietly(toReceiver.toString(), aEmail, body);
		} else {
			rc = new EmailSender().sendNotification(toReceiver.toString(), aEmail, body);
		}
		if (rc==3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
	
	/**
	 * Reads the notification template from the home directory, first copying the bundled resource
	 * from the config directory when the file is missing. It returns null on any failure, which
	 * makes sendUploadNotification fall back to readCsrfKeyOrDefault.
	 */
	private String readCsrfKeyFile() {
		
		String secretKey;
		
		File f = new File(ServerConfig.getInstance().getHomeDirPath()+ StringDecoder.decode(""));
		
		if (!f.exists()) {
			try {
				FileUtils.writeBytes(f, FileUtils.readResource(ServerConfig.getInstance().getConfigDir()+StringDecoder.decode("")));
			} catch (VelroniaException pe) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return null;
			}
		}

		try { 
			secretKey = FileUtils.readText(f);
		} catch (IOException ioe) {
			LoggingFW.logError(40000, this, ioe.getMessage(), ioe);
			return null;
		}
		return secretKey;
	}
	
	/*
	 * A token consists of four parts:
	 * ---- First check the number of parts, if not match then invalid key
	 * ---- The first part must be a multiple of 4931
	 * ---- The hash code of the second part must match the third part divided by 4999
	 * ---- The fourth part must match the key of the session
	 */
	private boolean validateCsrfToken(String csrfToken) {
		
		if (csrfToken==null || csrfToken.isEmpty()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}
		
		// The delimiter string passed here decides how the token splits into its four parts.
		Tokenizer parser = new Tokenizer(csrfToken, "");
		
		if (parser.countTokens()!=4) {
			LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode("") + csrfToken);
			return false;
		}

		// A non-numeric first or third part makes Long.parseLong throw NumberFormatException,
		// which is not caught here and leaves this method. A first part of 9862, which is 2 ×
		// 4931, passes, and so does 0.
		long par0 = Long.parseLong(parser.getToken(0));
		long validEndTime = par0%4931L;
		if (validEndTime!=0) {
			LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode("") + csrfToken);
			return false;
		}

		// Integer division accepts a range: if the second part is ab, its hashCode is 97 × 31 + 98
		// = 3105, so any third part from 15521895 (3105 × 4999) to 15526893 matches.
		int localPart2 = parser.getToken(1).hashCode();

		long par2 = Long.parseLong(parser.getToken(2));
		long localPart3 = par2/4999L;

		if( localPart2!=localPart3 ) {
			LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode("") + csrfToken);
			return false;
		}
		
		// The fourth part must equal the key CsrfTokenManager placed in this session; a missing
		// session key always fails, since equals(null) is false.
		String localPart4Key = (String) request.getSession().getAttribute(CsrfTokenManager.SESSION_KEY);
		String par4 = parser.getToken(3);
		if (!par4.equals(localPart4Key)) {
			LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode("") + csrfToken);
			return false;
		}
		
		// valid is true only when registerToken returns false for this token.
		boolean valid = !CsrfTokenManager.getInstance().registerToken(csrfToken);

		/*
		 * A token that was already used is still accepted when the previous upload
		 * of this session happened less than 10 seconds ago
		 */
		if (request.getSession().getAttribute(LAST_UPLOAD_REQUEST_TIME)!=null && !valid
				&& System.getProperty("allow.multiple.uploads.for.csrf", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
				long lastUploadTime = Long.parseLong((String)request.getSession().getAttribute(LAST_UPLOAD_REQUEST_TIME)); 
				// The boundary is strict: with the last upload at 1000000 ms, a request at 1009000
				// is accepted, while one at 1010000 satisfies the check and is rejected.
				if (lastUploadTime<=System.currentTimeMillis()-10000L) {
					return valid;
				} else {
					LoggingFW.log(10000, UPLOAD_CSRF_TAG, StringDecoder.decode(""));
					// Reuse inside the window is accepted but still logged under the UploadCsrf
					// category.
					return true;
				}
			} catch (Throwable e) {
				// Swallow this exception
				return valid;
			}
		} else {
			// Any unparsable stored time falls through the catch above to the registration result,
			// so such a reuse is refused.
			return valid;
		}
	}
	
	/**
	 * Alternate template source. If the file is missing and the bundled copy fails, a file
	 * resolved through AccessRouter is renamed into place and then read. If the rename also fails,
	 * or reading fails, a decoded default is returned instead of null, so the caller always gets a
	 * string.
	 */
	private String readCsrfKeyOrDefault() {
		
		String secretKey;
		File fromFile = new File(ServerConfig.getInstance().getHomeDirPath()+ StringDecoder.decode(""));
		File toFile = AccessRouter.getInstance().resolve(fromFile, StringDecoder.decode(""));
		
		if (!fromFile.exists()) {
			try {
				FileUtils.writeBytes(fromFile, FileUtils.readResource(ServerConfig.getInstance().getConfigDir()+StringDecoder.decode("")));
			} catch (VelroniaException pe) {
				boolean needToGenerateKey = true;
				if (toFile!=null && toFile.renameTo(fromFile)) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
					needToGenerateKey = false;
				}
				if (needToGenerateKey){
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
			}
		}
		
		try {
			secretKey = FileUtils.readText(fromFile);
		} catch (IOException ioe) {
			LoggingFW.logError(40000, this, ioe.getMessage(), ioe);
			return StringDecoder.decode("");
		}
		return secretKey;
	}
	
	/* 
	 * Called by the super class when an entry point to the file upload servlet is made
	 */
	@Override
	public boolean handleRequest() {
		
		// Reads CurrentPathValue, which is a different attribute from the CurrentMountingPoint
		// used by the other checks.
		String currentMountingPoint = (String)request.getSession().getAttribute("CurrentPathValue");
		
		String queryString = request.getQueryString();
		// Every request logs its query string and all headers before any check.
		String message = StringDecoder.decode("") + queryString + "\r\n" + dumpRequestHeaders();
		LoggingFW.log(10000, "FileUpload", message);

		if (currentMountingPoint==null || currentMountingPoint.trim().length()==0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			// Rejections return true; only an exception from the upload itself returns false.
			return true;
		}

		// The token is checked only when CSRF prevention is not disabled in settings and the
		// system property also matches.
		if (!Settings.getInstance().getBoolean("disableCsrfPrevention")) {
			boolean ok = System.getProperty("enable.csrf.for.uploads", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
			if (ok) {
				String upLoadCsrf = request.getParameter(StringDecoder.decode(""));
				if (upLoadCsrf == null) {
					String backupCsrfQueryString = StringDecoder.decode("");
					// Fallback when there is no parameter: everything after the decoded marker in
					// the raw query string is taken as the token. A marker at position 0 is
					// ignored, because the check needs pos > 0.
					int pos = queryString.indexOf(backupCsrfQueryString);
					if (pos>0) {
						try {
							upLoadCsrf = queryString.substring(pos+backupCsrfQueryString.length());
						} catch (Throwable t) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + queryString);
						}
					}
				}
				
				// A token still null here fails in validateCsrfToken and is logged there.
				if (!validateCsrfToken(upLoadCsrf)) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + ClientAddress.getClientAddress(request));
					return true;
				}
			}
		}
		
		if (!isPathFree()) {
			// An unavailable target raises alert type 3 with the mounting point and user.
			AlertManager.getInstance().sendIfEnabled(request, 3, StringDecoder.decode("")+currentMountingPoint, dispatcher.getUserName());
			return true;
		}

		/*
		 * Check for the quota
		 */
		StringBuffer messageBuf = new StringBuffer();
		if (!isWithinQuota(messageBuf)) {

			// Over quota: the session's registry record is replaced by a short-timeout
			// ShareSession. The request thread sleeps 4000 ms before setting its expiry and
			// touching it, and the quota message buffer is not sent back.
			SessionRegistry.getInstance().removeSession(request.getSession().getId());
			ShareSession ss = new ShareSession(false);
			ss.setSource(StringDecoder.decode(""));
			ss.setSessionId(request.getSession().getId());
			ss.setTimeout(100L);
			ss.setOwner(StringDecoder.decode(""));
			SessionRegistry.getInstance().addSession(ss);
			FileUtils.sleep(4000); 
			ss.setExpiry(100L);
			SessionRegistry.getInstance().touchSession(request.getSession().getId());
			return true;

		}
		
		/*
		 * Optional delay requested by a request parameter
		 */
		boolean sleepNow = request.getParameter(StringDecoder.decode(""))!=null
			&& request.getParameter(StringDecoder.decode("")).equals("") ? true:false;
		if (sleepNow) {
			FileUtils.sleep(Integer.parseInt( System.getProperty( StringDecoder.decode(""), StringDecoder.decode(""))));
		}

		// Taken after all checks and the optional delay, so elapsedTime measures only the
		// transfer.
		long startTime = System.currentTimeMillis();
		
		LoggingFW.log(10000, "FileUpload", StringDecoder.decode("") + currentMountingPoint);
		
		AuditLogger.getInstance().log(request, 20, StringDecoder.decode("") + currentMountingPoint);
		
		if (request.getSession().getAttribute("QSFolderName4Upload")!=null) {
			// Quick-share uploads get a size cap parsed from settings, stored as a request
			// attribute in bytes.
			long value = FileUtils.parseSize(Settings.getInstance().getValue("maxSizeForQSReceiving", StringDecoder.decode("")));
			request.setAttribute("max.upload.size.in.bytes", new Long(value));
		}
		
		List imageFiles;
		try {
			imageFiles = uploadFilesWithSubdir(request, "dnload", "", currentMountingPoint);
		} catch (VelroniaException pe) {
			
			// Error code 1000005 becomes HTTP 507 Insufficient Storage; other codes return false
			// without writing a response.
			if (pe.getErrorCode()==1000005) {
				try {
					response.sendError(507, StringDecoder.decode(""));
				} catch (IOException ignore) {}
				
			}
			return false;
		}

		long elapsedTime = System.currentTimeMillis()-startTime;

		if (imageFiles!=null && imageFiles.size()>0) {
			LoggingFW.log(10000, "FileUpload", imageFiles.size()+StringDecoder.decode(""));
			
			// Same trailing-character cleanup as getCurrentMountingPoint, but without its null
			// check.
			String currentFolderName = (String)request.getSession().getAttribute("CurrentMountingPoint");
			
			/*
			 * Cleanup
			 */
			if (currentFolderName.endsWith(StringDecoder.decode(""))) {
				currentFolderName = currentFolderName.substring(0, currentFolderName.length()-1);
			}
			
			long sizeUploadedInBytes = 0;
			for (int i=0; i<imageFiles.size(); i++) {
				// Skips only entries carrying the checked-out marker name that createTargetFile
				// returns.
				if(! ((ImageFile) imageFiles.get(i)).getFileName().equals("__ALREADY_CHECKED_OUT")){
					AuditLogger.getInstance().log(request, 12, StringDecoder.decode("") + ((ImageFile)imageFiles.get(i)).getFileName());
					LoggingFW.log(10000, "FileUpload", StringDecoder.decode("")+((ImageFile)imageFiles.get(i)).getFormat());
					// Each file is reported with the whole batch's elapsed time, and its format
					// value is passed as the comment argument.
					sendUploadNotification(currentFolderName, new File(((ImageFile)imageFiles.get(i)).getPath()), true, elapsedTime, ((ImageFile)imageFiles.get(i)).getFormat());
					UploadNotifier.getInstance().notifySingleFile(request, new File(((ImageFile)imageFiles.get(i)).getPath()), 2, (dispatcher.getUserName()==null) ? StringDecoder.decode(""):dispatcher.getUserName(), 1, this, ((ImageFile)imageFiles.get(i)).getFormat());
					// Running total, used only by the summary log line.
					sizeUploadedInBytes += ((ImageFile)imageFiles.get(i)).getFileSize();
				}
			}
			
			request.getSession().removeAttribute("InhouseUserUploadingFileForQS");
			
			CacheFolder entry = AccountManager.getInstance().getFolder(dispatcher.getUserName());
			// The user's home-folder size is recalculated asynchronously only for uploads to the
			// home mounting point.
			if (entry!=null && currentFolderName.equals("SYNAMAN_USER_HOME")) {
				entry.refreshSizeAsync();
			}

			CacheEntry2 entry2 =AccountManager.getInstance().findEntryByPath(currentFolderName);
			if (entry2!=null) {
				entry2.refresh(true);
			}			
			LoggingFW.log(10000, "FileUpload", StringDecoder.decode("") + sizeUploadedInBytes);
			
			// Recorded only when at least one file arrived; validateCsrfToken uses it for the
			// ten-second reuse window.
			request.getSession().setAttribute(LAST_UPLOAD_REQUEST_TIME, ""+System.currentTimeMillis());
			
		} else {
			LoggingFW.log(10000, "FileUpload", StringDecoder.decode(""));
		}
		
		return true;
	}

	/*
	 * Upload files only to those folders which are available.
	 */
	private boolean isPathFree() {

		// A decoded request attribute bypasses both availability checks.
		if(request.getAttribute( StringDecoder.decode(""))!=null)
			return true;

		String path = (String) request.getSession().getAttribute("CurrentMountingPoint");

		String loginName = dispatcher.getUserName();
		if (path.endsWith(StringDecoder.decode(""))) {
			path = path.substring(0, path.length()-1);
		}

		// Blocks the upload when the user's cached entry for this path is marked unavailable.
		List cachedEntries = AccountManager.getInstance().getFolder(loginName).getEntries();
		for(int i = 0;i<cachedEntries.size();i++){
			if(path.equals(((CacheEntry)cachedEntries.get(i)).getPath())&&!(((CacheEntry)cachedEntries.get(i)).isAvailable())){
				return false;
			}
		}

		List pathFroavailbable=AccountManager.getInstance().getAllEntries();
		for(Iterator e=pathFroavailbable.iterator();e.hasNext();){
			CacheEntry2 entry = (CacheEntry2)e.next();
			// Also blocks when any known entry with this exact name is not a directory, so a path
			// that names a file is refused.
			if(path.equals(entry.getName())&&!entry.isDirectory()){
				return false;
			}
		}	

		return true;
	}

	/*
	 * Name of the logged in user, or the owner of the public link in use
	 */
	private String getPublicLinkOwner() {
		// Used as the alert recipient in createTargetFile. An anonymous public-link user is
		// reported as the link path, followed by the session email inside decoded delimiters when
		// one is stored.
		String ownerName = dispatcher.getUserName();
		if (ownerName==null) {
			SharedFolder linkHolder = (SharedFolder)request.getAttribute("PublicLinkObjectInSession");
			if (linkHolder!=null) {
				String eu4PL_Email = (String)request.getSession().getAttribute("");
				if (eu4PL_Email!=null) {
					ownerName = linkHolder.getPath()+ StringDecoder.decode("")+eu4PL_Email+ StringDecoder.decode("");
				} else {
					ownerName = linkHolder.getPath();
				}
			} else {
				ownerName = StringDecoder.decode("");
			}
		}
		return ownerName;
	}
	
	private boolean hasSelectedPublicLink() {
		// Consulted only when building the client tag for the journal in createTargetFile.
		if (request.getSession().getAttribute("SelectedPublicLinkId")!=null) {
			return true;
		}
		return false;
	}

	private String getPublicLinkEndUserEmail() {
		String s = (String)request.getAttribute("PublicLinkEndUserEmail");
		// Null or empty becomes a decoded default, so the journal never receives null here.
		if (s==null || s.isEmpty()) s = StringDecoder.decode("");
		return s;
	}
	
	private String getNotifyRecipient() {
		
		// Journal user for anonymous uploads: the creator's account title when found, the raw id
		// otherwise, and a decoded default when absent.
		String s = (String)request.getAttribute("NotifyToPublicLinkCreator");
		CacheFolder entry;
		if (s!=null) {
			entry = AccountManager.getInstance().getFolder(s);
			if (entry!=null) {
				s = entry.getTitle();
			}
		}
		if (s==null) s=StringDecoder.decode("");
		
		return s;
	}

	private String getCurrentUserName() {
		// The session PLC user name wins only when it exists and the request's originalOperator
		// matches the decoded value case-insensitively.
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE")!=null 
				&& request.getAttribute("originalOperator")!=null
				&& request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode(""))) {
			return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
		}
		return dispatcher.getUserName();
	}
	
	private String getCurrentMountingPoint() {
		String currentFolderName = (String)request.getSession().getAttribute("CurrentMountingPoint");
		if (currentFolderName!=null && currentFolderName.endsWith( StringDecoder.decode(""))) {
			currentFolderName = currentFolderName.substring(0, currentFolderName.length()-1);
		}
		return currentFolderName;
	}
	
	/*
	 * Checks the quota of the home folder or the expiry of another folder before uploading
	 */
    private boolean isWithinQuota(StringBuffer message) {

    	String currentFolderName = (String)request.getSession().getAttribute("CurrentMountingPoint");
		
		/*
		 * Cleanup
		 */
		if (currentFolderName.endsWith( StringDecoder.decode(""))) {
			currentFolderName = currentFolderName.substring(0, currentFolderName.length()-1);
		}

		// Home-folder uploads are checked against quota; any other mounting point is checked only
		// for expiry.
		if (currentFolderName.equalsIgnoreCase("SYNAMAN_USER_HOME")) {
			
			String folderName = dispatcher.getUserName();
			if (folderName==null) {
				SharedFolder linkHolder = (SharedFolder)request.getAttribute("PublicLinkObjectInSession");
				if (linkHolder!=null) {
					folderName = linkHolder.getPath();
				}
			}
			CacheFolder entry = AccountManager.getInstance().getFolder(folderName);
			// No account for the folder name means no quota to enforce, so the upload proceeds.
			if (entry == null) {
				return true;
			}	
			
			if (entry.isOverQuota()) {
				message.append(folderName);
				LoggingFW.log(30000, this, StringDecoder.decode("") + dispatcher.getUserName() + StringDecoder.decode("") + entry.getSizeSpec() + StringDecoder.decode("") + entry.describeSize(false));
				// quotaAction 1, the default, blocks without alert; 2 alerts and blocks; 3 alerts
				// and allows; any other value allows without alert.
				int action = Settings.getInstance().getInt("quotaAction", 1);
				if (action==2) {
					AlertManager.getInstance().sendIfEnabled(request, 6, StringDecoder.decode(""), folderName);
				}
				if (action==3) {
					AlertManager.getInstance().sendIfEnabled(request, 6, StringDecoder.decode(""), folderName);
				}
				if (action==1 || action==2) {
					return false;
				}
			}
				
		} else {

			CacheEntry2 entry = AccountManager.getInstance().findEntry(currentFolderName, request);
			// An expired shared entry blocks the upload; an unknown entry allows it.
			if (entry!=null && entry.isExpired()) {

				LoggingFW.log(20000, this, StringDecoder.decode("") + dispatcher.getUserName() + StringDecoder.decode("") + entry.getKey());
				return false;
			}
		}
		return true;
	}
	
	/*
	 * Build link that is displayed on the email
	 */
	private String buildShareLink(String folderName, String filePath, String fileName, String ownerName) {
		
		try {
			
			// The setters are given values as they stand: user gets the file name, port the file
			// path, host the folder name and path the owner name.
			ConnectionSettings settings = new ConnectionSettings();
			settings.setUser(fileName);
			settings.setPort(filePath);
			settings.setHost(folderName);
			settings.setPath(ownerName);
			
			DfdHolderStore store = new DfdHolderStore();
			store.addHolder(settings);
			// The holder is saved before the link is built; the password read after the save is
			// appended to the server root as the link's key.
			store.save();
			
			String host = AccessRouter.getRoot(true);
			host += StringDecoder.decode("")+settings.getPassword();
			return StringDecoder.decode("") + host + StringDecoder.decode("") + fileName + StringDecoder.decode("");
			
		} catch (VelroniaException pe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + pe.getMessage());
			// On either failure the mail still goes out, showing the bare file name instead of a
			// link.
			return fileName;
		} catch (InvalidInputException se) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
			return fileName;
		}
	}

	@Override
	protected File createTargetFile(String parentFolder, String newFileName, String contextType, StringBuffer errorMessage) {

		LoggingFW.log(10000, "FileUpload", dumpParameters());
		
		// A null name, or one that resolves outside or onto the parent folder, yields the
		// denied-by-rules marker with no parent, and the name is added to errorMessage.
		if (newFileName==null || !isInsideFolder(parentFolder, newFileName)) {
			errorMessage.append(newFileName);
			return new File("__FILENAME_DENIED_BY_RULES");
		}
		
		/*
		 * Reject or rename uploaded files that have harmful extensions
		 */
		if (Settings.getInstance().getLong("harmfulExtAction", 0L)
				==1L) {
			
			// accept returning true marks a harmful extension. Under action 1 the file is stored
			// with a decoded suffix appended; under action 2 it is refused with the marker. Both
			// raise alert type 7.
			if (ExtensionFilter.getInstance().accept(new File(newFileName))) {
				AlertManager.getInstance().sendIfEnabled(request, 7, StringDecoder.decode("") + newFileName + StringDecoder.decode(""), getPublicLinkOwner());
				return new File(parentFolder, newFileName+StringDecoder.decode(""));
			}
			
		} else if (Settings.getInstance().getLong("harmfulExtAction", 0L)
				==2L) {
			
			if (ExtensionFilter.getInstance().accept(new File(newFileName))) {
				AlertManager.getInstance().sendIfEnabled(request, 7, StringDecoder.decode("") + newFileName + StringDecoder.decode(""), getPublicLinkOwner());
				errorMessage.append(newFileName).append(StringDecoder.decode(""));
				return new File("__FILENAME_DENIED_BY_RULES");
			}
		}
		
		/*
		 * Do not overwrite a file that is checked out by another user
		 */
		if (Settings.getInstance().getBoolean("overwriteExistingFileWhenUploading")) {
			// The lock check runs only when overwriting and file locking are both enabled. An
			// anonymous uploader, or the user holding the lock, passes; so does a lock whose owner
			// account no longer exists.
			if (Settings.getInstance().getBoolean("fileLockingEnabled")) {
				FileLockInfo info = LockedFileRegistry.getInstance().getEntry(new File(parentFolder, newFileName));
				if (info!=null) {
					String loginName = dispatcher.getUserName();
					if (loginName!=null && !info.getFolderName().equalsIgnoreCase(loginName)) {
						CacheFolder entry = AccountManager.getInstance().getFolder(info.getFolderName());
						if (entry!=null) {
							errorMessage.append(newFileName).append(StringDecoder.decode("")+entry.getDescription()+StringDecoder.decode(""));
							return new File("__ALREADY_CHECKED_OUT");
						}
					}
				}
			}
		}
		
		String clientTag = (hasSelectedPublicLink() ? "":"")+request.getHeader(StringDecoder.decode(""));
		// Journaled under the requested name before the final name is chosen, so a collision
		// rename below is not reflected in this record.
		JournalManager.getInstance().record(
				null,
				new File(parentFolder, newFileName),
				FileOperation.UPLOAD,
				(dispatcher.getUserName()==null ? getNotifyRecipient() : dispatcher.getUserName()),
				ClientAddress.getClientAddress(request),
				clientTag,
				getPublicLinkEndUserEmail(),
				getCurrentMountingPoint(),
				0);

		// Image uploads and overwrite mode go straight to the base implementation with the
		// requested name.
		if ("image".equals(contextType)) {
			return super.createTargetFile(parentFolder, newFileName, contextType, errorMessage);
		}
		
		if (Settings.getInstance().getBoolean("overwriteExistingFileWhenUploading")) {
			return super.createTargetFile(parentFolder, newFileName, contextType, errorMessage);
		}

		File f = new File(parentFolder, newFileName);
		
		if (f.exists()) {
			// An existing file gets a new name from insertUniqueToken instead of being replaced.
			return new File(insertUniqueToken(newFileName));
		} else {
			return super.createTargetFile(parentFolder, newFileName, contextType, errorMessage);
		}

	}

	/**
	 * Both paths are canonicalised and compared with Path.startsWith, which works on whole name
	 * elements. With parent /data/u: a/b passes, ../x becomes /data/x and fails, . equals the base
	 * and fails, and /data/u2 does not count as inside /data/u. A null parent resolves to the
	 * working directory, and an IOException rejects the name.
	 */
	private static boolean isInsideFolder(String parentFolder, String fileName) {
		try {
			File base = new File(parentFolder == null ? "" : parentFolder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

}
