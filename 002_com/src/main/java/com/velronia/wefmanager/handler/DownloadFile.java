/*
 * Serves a download request for one file in a user's mapped folder or for a quick-share temp file,
 * then records the access and emails the folder's watchers. handle() gets the requested path,
 * decodes it, checks read rights and the path, then resolves the folder holder, decrypts into a
 * temp directory when the folder is encrypted, streams the file through the inherited serveFile
 * and notifies listeners. notifyDownload builds a mail from the folder's notification list and
 * public-link data, filling a template read by readConfigFile or readConfigFileOrEmpty.
 * notifyUsersForBatchDownload reuses it for multi-file downloads. All steps share state through
 * the inherited request, response and worker and through request and session attributes.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HtmlDocument;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.events.FileEventLogger;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.SecurityEventMailer;
import com.velronia.wefmanager.util.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class DownloadFile extends FileDownload {
	private static final String LOG_TAG = "DownloadFileHandler";
	
	/**
	 * Request attribute key that another handler can set to supply the path when the request
	 * carries no path parameter; handle() reads it only as a fallback.
	 */
	public static final String REQUESTED_FILE_PATH_FOR_DOWNLOAD = "RequestFilePathForCustomDownload";

	/**
	 * Returns true for every handled outcome, including 401 and 404 responses; it returns false
	 * only when an encrypted folder's file cannot be decrypted.
	 */
	@Override
	public boolean handle() {
		String fileWithFolder = request.getParameter(StringDecoder.decode(""));
		if (fileWithFolder == null) {
			fileWithFolder = (String) request.getAttribute(REQUESTED_FILE_PATH_FOR_DOWNLOAD);
		}
		
		// Neither source gave a path, so the response is 404 and every request and session
		// attribute is logged to help trace the caller.
		if (fileWithFolder == null) {
			send404();
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
				.append(getAllRequestAttributes()).append(StringDecoder.decode("")).append(getAllSessionAttributes()).toString());
			return true;
		}
		// When this parameter carries the expected flag, the path arrives byte-encoded and is
		// decoded as UTF-8; otherwise it is taken as HTML-escaped text. If UTF-8 is unavailable
		// the path stays as received.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
				fileWithFolder = new String(ByteCodec.decode(fileWithFolder.toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// the name is used as received
			}
		} else {
			fileWithFolder = StringEscapeUtils.unescapeHtml(fileWithFolder);
		}
		
		// The read-permission check runs before any file lookup; a denial is reported as security
		// event 4 with the path and answered with 401.
		if (!isAllowed()) {
			SecurityEventMailer.getInstance().reportEvent(request, 4, StringDecoder.decode("") + fileWithFolder, worker.getUserLogin());
			send401();
			return true;
		}
		
		// A path containing either of these two substrings is refused with 404 and reported as
		// security event 2; the login falls back to a default when no user is logged in.
		if (fileWithFolder.indexOf(StringDecoder.decode("")) >= 0 || fileWithFolder.indexOf(StringDecoder.decode("")) >= 0) {
			send404();
			SecurityEventMailer.getInstance().reportEvent(request, 2, StringDecoder.decode("") + fileWithFolder , worker.getUserLogin() == null ? StringDecoder.decode("") : worker.getUserLogin());
			return true;
		}
		// Quick-share files sit in the shared temp zip directory under a name that starts with the
		// current session id, so the lookup below only finds names built for this session.
		boolean isQuickShare = (request.getParameter("path") != null && request.getParameter("path").equals(StringDecoder.decode(""))) ? true : false;
		if (isQuickShare) {
			File reqFile = new File(UserFileManagerServer.tempZipDirPath, new StringBuilder(request.getSession().getId()).append("").append(fileWithFolder).toString());			

			if (reqFile.exists()) {
				// The elapsed time is measured around the transfer alone and later shown in the
				// notification mail.
				long t = System.currentTimeMillis();
				boolean isSent = serveFile(reqFile, true, fileWithFolder);
				t = System.currentTimeMillis() - t;

				// Check if we have anything to notify to
				String downloadedFolderNameForPublicLinks = (String) request.getAttribute("SharedFolderNameForPublicLinks");
				// Notification only happens when a public-link folder name was placed on the
				// request; plain quick-share downloads send no mail.
				if (downloadedFolderNameForPublicLinks != null) {
					FolderHolder fh = fetchFolderHolder(downloadedFolderNameForPublicLinks);
					notifyDownload(fh, downloadedFolderNameForPublicLinks, reqFile, isSent, t);
				}
				
			} else {
				Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileWithFolder);
				send404();
			}
			// The quick-share branch always ends here, so the code below only handles folder
			// paths.
			return true;
		}
		
		String userMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
		// The requested path must start with the session's current mounting point; anything else
		// is reported as security event 2 and refused with 401.
		if (!isQuickShare && !fileWithFolder.startsWith(userMountingPoint)) {
			SecurityEventMailer.getInstance().reportEvent(request, 2, StringDecoder.decode("") + fileWithFolder, worker.getUserLogin());
			send401();
			return true;
		}
		LoggingFW.log(10000, this, StringDecoder.decode("") + fileWithFolder);

		// The path has the form folder key, '$', relative path; without a '$' the request is
		// answered with 404.
		int index = fileWithFolder.indexOf('$');
		if (!isQuickShare && index < 0) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileWithFolder);
			send404();
			return true;
		}
		
		// Example: "Docs$reports/a.pdf" gives folder key "Docs" and the file reports/a.pdf under
		// that folder holder's path.
		String folder = fileWithFolder.substring(0, index);
		FolderHolder fh = fetchFolderHolder(folder);
		if (fh == null) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileWithFolder);
			send404();
			return true;
		}

		File reqFile = new File(fh.getPath(), fileWithFolder.substring(index + 1));

		File fileToBeTransferred = reqFile;
		File tmpDir = null;
		// For an encrypted folder the plain copy goes into a fresh temp directory under the same
		// file name; tmpDir is kept so the copy can be removed after serving.
		if (fh.isEncrypted()) {
			tmpDir = TempFileManager.getInstance().createTempDir();
			fileToBeTransferred = new File(tmpDir, reqFile.getName());
			if (!decryptFileIfNecessary(userMountingPoint, reqFile, fileToBeTransferred)) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + reqFile);
				return false;
			}
		}
		
		// The personal-use flag decides three things below: HTML preview processing may apply,
		// serveFile gets false for its second argument, and no download mail is sent.
		String justForPersonalUse = request.getParameter(StringDecoder.decode(""));
		boolean isJFPU = justForPersonalUse != null && justForPersonalUse.equals(StringDecoder.decode(""));
		
		if (fileToBeTransferred.exists() && fileToBeTransferred.isFile()) {
			Auditor.getInstance().log(request, 11, reqFile.getPath());
			
			long t = System.currentTimeMillis();
			
			// Optional resume offset; a missing or non-numeric value leaves it at 0.
			long rangeStart = 0;
			String _rangeStart = request.getParameter(StringDecoder.decode(""));
			if (_rangeStart != null && FileUtil2.isNumeric(_rangeStart)) {
				rangeStart = Long.parseLong(_rangeStart);
			}

			// When the session holds this counter it is raised by the size of the stored file, not
			// the decrypted copy, e.g. 1000 plus a 500-byte file gives 1500; sessionUpdated then
			// skips the file event log below.
			Long bs = (Long) request.getSession().getAttribute(StringDecoder.decode(""));

			boolean sessionUpdated = false;
			if (bs != null) {
				long availableBandwidth = bs.longValue();
				availableBandwidth += reqFile.length();
				request.getSession().setAttribute(StringDecoder.decode(""), new Long(availableBandwidth));
				sessionUpdated = true;
			}
			String userAgent = request.getHeader(StringDecoder.decode(""));
			// The identity text always ends with the User-Agent value; only its prefix depends on
			// the public-link session and the agent.
			String endUserIdentity = hasPublicLinkSession() ? "" : ((userAgent != null && userAgent.equalsIgnoreCase(StringDecoder.decode(""))) ? "" : "");
			endUserIdentity = new StringBuilder(endUserIdentity).append(userAgent).toString();

		    // Listeners get a read event before the transfer starts; without a login the
		    // public-link creator's email stands in for the user.
		    FileAccessNotifier.getInstance().notifyListeners(null, reqFile, FileAccessEvent.faRead, worker.getUserLogin() == null ? getPublicLinkCreatorEmail() : worker.getUserLogin(),
		    		ClientAddressResolver.getClientIp(request), endUserIdentity, getPublicLinkEndUserEmail(), folder, 2);

			boolean isSent = serveFile(resolvePreviewFile(fileToBeTransferred, isJFPU), !isJFPU, null, rangeStart);
			t = System.currentTimeMillis() - t;
			if (!isJFPU) {
				this.notifyDownload(fh, folder, reqFile, isSent, t);
			}
			// The file event is logged only for a completed transfer when the session counter was
			// not updated.
			if (!sessionUpdated && isSent) {
				FileEventLogger.getInstance().logEvent(request, reqFile, 1, worker.getUserLogin() == null ? getPublicLinkCreatorEmail() : worker.getUserLogin(), 1, this, null);
			}
			// Removes the decrypted temp copy once the transfer attempt is over.
			if (tmpDir != null) {
				FileUtil.deleteRecursively(tmpDir);
			}
				
		} else {
			// Covers a path that does not exist or is a directory.
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + fileWithFolder);
			send404();
		}
		return true;
	}

	/**
	 * Returns the public-link creator's user name only when that session value exists and the
	 * request's originalOperator matches the expected value; otherwise the worker login.
	 * decryptFileIfNecessary uses it for the encryption check.
	 */
	private String getRequestUserName() {
		if (request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE") != null
				&& request.getAttribute("originalOperator") != null
				&& request.getAttribute("originalOperator").toString().equalsIgnoreCase(StringDecoder.decode("")))
			return request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE").toString();
		return worker.getUserLogin();
	}

	/**
	 * Turns the creator login into that user's email when the user is known, keeps the login when
	 * not, and returns a default when no creator was given.
	 */
	private String getPublicLinkCreatorEmail() {
		String notifyToPublicLinkCreator = (String) request.getAttribute("NotifyToPublicLinkCreator");
		if (notifyToPublicLinkCreator != null) {
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(notifyToPublicLinkCreator);
			if (uh != null) {
				notifyToPublicLinkCreator = uh.getEmail();
			}
		}
		if (notifyToPublicLinkCreator == null) {
			notifyToPublicLinkCreator = StringDecoder.decode("");
		}
		return notifyToPublicLinkCreator;
	}
	
	/**
	 * Forwards to a fixed page through the worker instead of sending a bare status code.
	 */
	@Override
	protected void send404() {
		worker.forward(StringDecoder.decode(""), this.request, this.response);
	}

	private boolean hasPublicLinkSession() {
		Object obj = request.getSession().getAttribute("SelectedPublicLinkId");
		return obj != null ? true : false;
	}

	/**
	 * Returns early, with only a log line, when this session attribute is set, so no mail is
	 * built.
	 */
	private void notifyDownload(FolderHolder fh, String folder, File fileToDownload, boolean isSent, long t) {
		if (request.getSession().getAttribute(StringDecoder.decode("")) != null) {
        	LoggingFW.log(20000, this, StringDecoder.decode("") + fileToDownload.getAbsolutePath());
			return;
		}
		String sep = "";
		String to = "";
		// Collects the email of each notification entry flagged for downloads, joined with sep.
		for (int i = 0; i < fh.getNotifications().size(); i++) {
			if (fh.getNotifications().get(i).isDownload()) {
				to = to.length() == 0 ? (to + fh.getNotifications().get(i).getEmail())
						: (String.valueOf(to) + sep + fh.getNotifications().get(i).getEmail());
			}
		}
		// add notification from public link folder download
		if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
			String notifyToPublicLinkCreator = (String) request.getAttribute("NotifyToPublicLinkCreator");
			UserHolder uh = UserManager.getInstance().fetchUserByLogin(notifyToPublicLinkCreator);
			if (uh != null) {
				notifyToPublicLinkCreator = uh.getEmail();
			}
			if (to.toString().toLowerCase().indexOf(notifyToPublicLinkCreator.toLowerCase()) == -1) {
				to = to.length() == 0 ? (to + notifyToPublicLinkCreator)
						: (String.valueOf(to) + sep + notifyToPublicLinkCreator);
			}
		}

		// With no recipients nothing is read or sent.
		if (to.length() == 0) {
			return;
		}

		boolean useDefaultSettings = true;
		// The first template wins when it has content; otherwise the fallback template is used and
		// useDefaultSettings turns false, which changes how end-user emails are combined, the fill
		// mode and the send method.
		String email = readConfigFile();
		if (email == null || email.isEmpty()) {
			email = readConfigFileOrEmpty();
			useDefaultSettings = false;
		}

		String endUserFullName = request.getAttribute("PublicLinkEndUserName") == null ? StringDecoder.decode("") : (String) request
				.getAttribute("PublicLinkEndUserName");
		String endUserEmail = request.getAttribute("PublicLinkEndUserEmail") == null ? StringDecoder.decode("") : (String) request
				.getAttribute("PublicLinkEndUserEmail");
		String endUserCo = "";
		// A logged-in end-user email from the session replaces a blank or placeholder public-link
		// email, or is combined with a different one.
		String loggedInEndUserEmail = (String) request.getSession().getAttribute("");
		if (loggedInEndUserEmail != null && !loggedInEndUserEmail.equalsIgnoreCase(endUserEmail)) {
			if (endUserEmail.isEmpty() || endUserEmail.equalsIgnoreCase(StringDecoder.decode(""))) {
				endUserEmail = loggedInEndUserEmail;
			} else {
				endUserEmail = useDefaultSettings ? loggedInEndUserEmail + StringDecoder.decode("") + endUserEmail + StringDecoder.decode("") : loggedInEndUserEmail + StringDecoder.decode("") + endUserEmail;
			}
		}
		String endUserFullNameFromSession = (String) request.getSession().getAttribute("eu4PL_FullName");
		if (endUserFullNameFromSession != null) {
			endUserFullName = endUserFullNameFromSession;
		}
		String endUserCoFromSession = (String) request.getSession().getAttribute("eu4PL_Company");
		if (endUserCoFromSession != null) {
			endUserCo = endUserCoFromSession;
		}

		String subject = AppConfig.getInstance().getStringValue(
				StringDecoder.decode(""),
				StringDecoder.decode(""));
		String userName;
		String currentUserName = worker.getUserLogin();
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(currentUserName);
		if (uh != null && !uh.getLogin().equalsIgnoreCase(worker.getUserLogin())) {
			userName = uh.getFullName();
		} else {
			userName = StringDecoder.decode("");
		}
		String clientIp;
		// The forwarded-address header is used only when the system property matches and the
		// header is not empty; then its first address is taken.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))) {
			String forwardIP = request.getHeader(StringDecoder.decode(""));
			if (forwardIP != null && forwardIP.length() != 0) {
				clientIp = FileUtil2.extractFirstAddress(forwardIP, true);
			} else {
				clientIp = ClientAddressResolver.getClientIp(request);
			}
		} else {
			clientIp = ClientAddressResolver.getClientIp(request);
		}
		// For quick share, do not show QUICK_SHARE_MP as remote folder
		boolean isQuickShare = false;
		// Internal folder keys are swapped for display labels; for quick share the remote path
		// shown is just the file name.
		if (folder.equals("SYNAMAN_USER_HOME")) {
			folder = StringDecoder.decode("");
		} else if (folder.equals("QUICK_SHARE_MP")) {
			folder = StringDecoder.decode("");
			isQuickShare = true;
		}
		// The file fields come from one of three sources: a public-link folder download, request
		// attributes set by a batch download, or the single file with its path relative to the
		// folder.
		Hashtable<String, String> values = new Hashtable();
		values.put("UserName", userName);
		if (request.getAttribute("DownloadedFolderNameForPublicLinks") != null) {
			values.put("FileName", StringDecoder.decode(""));
			values.put(StringDecoder.decode(""), (String) request.getAttribute("DownloadedFolderNameForPublicLinks"));
			values.put(StringDecoder.decode(""), FileUtil2.formatSize(fileToDownload.length()));
		} else if (request.getAttribute(StringDecoder.decode("")) != null) {
			values.put("FileName", (String) request.getAttribute(StringDecoder.decode("")));
			values.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
			values.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
		} else {
			values.put("FileName", fileToDownload.getName());
			values.put(StringDecoder.decode(""), isQuickShare ? fileToDownload.getName() : fh.getRelativePath(fileToDownload));
			values.put(StringDecoder.decode(""), FileUtil2.formatSize(fileToDownload.length()));
		}
		values.put(StringDecoder.decode(""), endUserFullName);
		values.put(StringDecoder.decode(""), endUserEmail);
		values.put(StringDecoder.decode(""), endUserCo);
		values.put(StringDecoder.decode(""), folder);
		values.put(StringDecoder.decode(""), FileUtil2.formatDuration(t));
		values.put(StringDecoder.decode(""), clientIp);
		values.put("Status", isSent ? StringDecoder.decode("") : StringDecoder.decode(""));
		values.put(StringDecoder.decode(""), getConnectingUrl());

		// Placeholders in the template are replaced from the values table.
		email = FileUtil2.fillTemplate(email, values, useDefaultSettings ? StringDecoder.decode("") : StringDecoder.decode(""));
		int res;
		if (useDefaultSettings) {
			res = new EmailSender().sendNotification(to, subject, email);
		} else {
			res = new EmailSender().sendMailWithDefaults(to, subject, email);
		}
		// A send result of 3 is logged as an error; other results are not checked.
		if (res == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Reads the mail template from the config folder, first downloading it from the patches root
	 * URL when the file is missing; a failed download or read returns null so notifyDownload falls
	 * back.
	 */
	private String readConfigFile() {
		File fMailFormat = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		if (!fMailFormat.exists()) {
			try {
				FileUtil2.writeFile(fMailFormat, FileUtil2.fetchUrl(StaticConfig.getInstance().getPatchesRootUrl()
						+ StringDecoder.decode("")));
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return null;
			}
		}
		try {
			return FileUtil2.readFile(fMailFormat);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	protected void send401() {
		worker.forward(StringDecoder.decode(""), this.request, this.response);
	}

	/**
	 * A public-link creator in the session selects the lookup by that user name; otherwise the
	 * folder is resolved from the request.
	 */
	private FolderHolder fetchFolderHolder(String downloadedFolderNameForPublicLinks) {
		String plcUser = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
		if (plcUser == null) {
			return UserManager.getInstance().fetchFolderByPk(downloadedFolderNameForPublicLinks, request);
		} else {
			return UserManager.getInstance().fetchFolderByPk(downloadedFolderNameForPublicLinks, plcUser);
		}
	}
	
	/**
	 * The file is replaced only when the system property enables it, the personal-use flag is set
	 * and the type from the map ends with text/html; every other case serves the file as is.
	 */
	private File resolvePreviewFile(File execFile, boolean justForPersonalUse) {
		boolean processUploadedHtmlFiles = System.getProperty("process.html.files.b4.preview", "false").equals(StringDecoder.decode(""));
		if (!processUploadedHtmlFiles) {
			return execFile;
		}
		
		if (!justForPersonalUse) {			
			return execFile;
		}
		
		// The map is built on each call and extended by addMimeTypes before the lookup.
		MimeTypeMap mimeTypeMap = new MimeTypeMap();		
		addMimeTypes(mimeTypeMap);
		String supposedType = mimeTypeMap.getContentTypeFor(execFile.getName());
		if (supposedType.endsWith("text/html")) {
		
			return createPreviewFile(execFile);
		}
		return execFile;
	}
	
	/**
	 * Reads the HTML, drops unwanted tags through HtmlDocument and writes the result to a new temp
	 * file whose path is returned.
	 */
	private File createPreviewFile(File reqFile) {
		File tmpDir = TempFileManager.getInstance().createTempFile("Preview", true, reqFile.getName());
		String c;
		try {
			c = FileUtil2.readFile(reqFile);
			HtmlDocument d = new HtmlDocument(c);
			d.removeUnwantedTags();
			c = d.toHtml();
			FileUtil2.writeFile(tmpDir, c);
		} catch (IOException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + reqFile);
			return tmpDir;			
		}
		return tmpDir;
	}

	/**
	 * Returns true when decryption succeeds (result 1) or when result -3 leads to copying the
	 * content unchanged; it returns false for any other result and when UserManager reports the
	 * folder as not encrypted, which makes handle() return false.
	 */
	public boolean decryptFileIfNecessary(String userMountingPoint, File reqFile, File fileToBeTransferred) {
		boolean isFolderEncrypted = UserManager.getInstance().isFolderEncrypted(userMountingPoint, getRequestUserName());
		if (isFolderEncrypted) {
			FileEncryptor enc = new FileEncryptor();
			int res = enc.decryptFileTo(reqFile, fileToBeTransferred, SettingsStore.getInstance().getEncryptionKey());
			// Example: result -4 logs an error and reaches the final return false.
			if (res == 1) {
				LoggingFW.log(
						10000,
						LOG_TAG,
						StringDecoder.decode("") + reqFile);
				return true;
			} else if (res == -4) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else if (res == -3) {
				// the content is copied unchanged
				try {
					FileUtil2.copyFile(reqFile, fileToBeTransferred);
				} catch (IOException e) {
					LoggingFW.log(
							40000,
							this,
							StringDecoder.decode("") + e.getMessage());
				}
				LoggingFW.log(
						10000,
						LOG_TAG,
						reqFile
								+ StringDecoder.decode(""));
				return true;
			} else {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + reqFile + StringDecoder.decode("") + res);
			}
		}
		return false;
	}

	/**
	 * Falls back to a default when the attribute is missing or empty.
	 */
	private String getPublicLinkEndUserEmail() {
		String endUserEmail = (String) request.getAttribute("PublicLinkEndUserEmail");
		if (endUserEmail == null || endUserEmail.isEmpty()) {
			endUserEmail = StringDecoder.decode("");
		}
		return endUserEmail;
	}

	/**
	 * Like readConfigFile, but a failed download first tries renaming the alternate file found by
	 * LinkRegistry into place and returns a fallback string instead of null when that fails too.
	 */
	private String readConfigFileOrEmpty() {
		File fMailFormat = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		boolean fileNotSyncd = false;
		File f = LinkRegistry.getInstance().findAlternateFile(fMailFormat, StringDecoder.decode(""));
		if (!fMailFormat.exists()) {
			try {
				FileUtil2.writeFile(fMailFormat, FileUtil2.fetchUrl(StaticConfig.getInstance().getPatchesRootUrl()
						+ StringDecoder.decode("")));
			} catch (VelroniaException e) {
				fileNotSyncd = true;
				if (f != null && f.renameTo(fMailFormat)) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
					fileNotSyncd = false;
				}
				if (fileNotSyncd) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
			}
		}
		try {
			return FileUtil2.readFile(fMailFormat);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return StringDecoder.decode("");
	}
	
	/**
	 * @param t - Time taken to download
	 */
	public void notifyUsersForBatchDownload(String remoteFolder, String remoteBaseFolder, String filesFolders, boolean isSent, boolean isPublicLink, long t) {
		// These attributes are set before notifyDownload so it can read the batch's base folder
		// and file list.
		request.setAttribute(StringDecoder.decode(""), remoteBaseFolder);
		request.setAttribute(StringDecoder.decode(""), filesFolders);
		FolderHolder fh = fetchFolderHolder(remoteFolder);
		notifyDownload(fh, remoteFolder, null, isSent, t);
		
		// A blank base folder means the folder holder's root.
		File baseFolder = (remoteBaseFolder == null || remoteBaseFolder.trim().length() == 0) ? new File(fh.getPath()) : new File(fh.getPath(), remoteBaseFolder);
		
		// Each listed name resolves under the base folder, and the whole list is logged as one
		// download event.
		List<String> filenames = FileUtil2.splitList(filesFolders);
		List<File> files = new ArrayList();
		for (int i = 0; i < filenames.size(); i++) {
			File f = new File(baseFolder, filenames.get(i));
			files.add(f);
		}
		
		FileEventLogger.getInstance().logEvent(request, files, 1, worker.getUserLogin() == null ? StringDecoder.decode("") : worker.getUserLogin(), 1, this, null);
	}

	/**
	 * When this request attribute is set the check passes at once; otherwise the logged-in user
	 * must exist.
	 */
	protected boolean isAllowed() {
		if (request.getAttribute(StringDecoder.decode("")) != null) {
			return true;
		}
		
		String userMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
		String u = worker.getUserLogin();
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(u);
		if (uh == null) {
			return false;
		}
		List l = uh.getFolderMappings();
		for (int i = 0; i < l.size(); i++) {
			UserFolder uf = (UserFolder) l.get(i);
			// Read is denied when a mapping whose shared-folder key prefixes the mounting point
			// has read switched off; e.g. key "Docs" with read off blocks "Docs/sub".
			if (userMountingPoint.startsWith(uf.getSharedFolderNamePk()) && !uf.isAllowRead()) {
				return false;
			}
		}
		return true;
	}

}
