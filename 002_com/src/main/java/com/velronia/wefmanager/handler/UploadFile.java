/*
 * Handles an upload request into the session's current folder by checking a request token, write
 * permission and quota, then calling the inherited uploadFiles and auditing, logging, notifying
 * and refreshing disk usage for each stored file. createUploadFile and fileUploadCompleted
 * override base-class hooks: the first picks each target file, which may be renamed, denied or
 * refused because another user holds a lock; the second scans or encrypts a stored file.
 * notifyUsers fills a mail template read by readConfigFile or readConfigFileOrEmpty and sends it
 * to folder subscribers or to the public link owner. State is shared through session attributes
 * such as CurrentMountingPoint, CurrentPathValue and LastUploadRequestTime, and through request
 * attributes.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.store.CommentService;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.model.FileInfo;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.antivirus.AntiVirusConfig;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.bean.PublicLinkBean;
import com.velronia.wefmanager.events.FileEventLogger;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.UploadCsrfManager;
import com.velronia.wefmanager.util.DfdHolderStore;
import com.velronia.wefmanager.util.FileLockInfo;
import com.velronia.wefmanager.util.SecurityEventMailer;
import com.velronia.wefmanager.util.SessionToken;
import com.velronia.wefmanager.util.SettingsStore;
import com.velronia.wefmanager.util.FileLockRegistry;
import com.velronia.wefmanager.util.ExtensionChecker;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Extends FileUpload and uses its inherited request, response and worker fields, which every
 * method here reads.
 */
public class UploadFile extends FileUpload {

	/**
	 * Accepts the token only if it splits into exactly four tokens and passes four checks. The
	 * first token must be a multiple of 4931, the second token's String hash must equal the third
	 * token divided by 4999, and the fourth token must equal the session's UploadCsrfManager
	 * value. The result then depends on the registration check and a ten-second grace rule. A
	 * non-numeric first or third token makes Long.parseLong throw, and nothing here catches that.
	 */
	private boolean checkCsrfToken(String csrf) {

		// A missing or empty token fails at once, before any parsing.
		if (csrf == null || csrf.isEmpty()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}

		boolean registered;
		Tokenizer tokenizer = new Tokenizer(csrf, "");

		if (tokenizer.countTokens() != 4) {
			LoggingFW.log(10000, CSRF_SESSION_KEY, new StringBuilder(StringDecoder.decode(""))
					.append(csrf).toString());
			return false;
		}

		// Example: a first token of 9862 passes because it is 2 × 4931, while 9863 leaves a
		// remainder and fails.
		if (Long.parseLong(tokenizer.getToken(0)) % 4931 != 0) {
			LoggingFW.log(10000, CSRF_SESSION_KEY,
					new StringBuilder(StringDecoder.decode("")).append(csrf).toString());
			return false;
		}

		// Integer division truncates. For a hash of 3, any third token from 14997 to 19995 passes,
		// because each gives a quotient of 3, while 19996 gives 4 and fails.
		if (tokenizer.getToken(1).hashCode() != Long.parseLong(tokenizer.getToken(2)) / 4999) {
			LoggingFW.log(10000, CSRF_SESSION_KEY, new StringBuilder(StringDecoder.decode(""))
					.append(csrf).toString());
			return false;
		}

		// The fourth token must match this session value exactly, so a token only works in the
		// session that holds the matching value.
		String subnetDetector = (String) request.getSession().getAttribute(UploadCsrfManager.SESSION_KEY);

		if (!tokenizer.getToken(3).equals(subnetDetector)) {
			LoggingFW.log(10000, CSRF_SESSION_KEY,
					new StringBuilder(StringDecoder.decode("")).append(csrf).toString());
			return false;
		}

		// registered holds the negation of checkAndRegister's result, and that value is returned
		// unless the grace rule below returns true.
		registered = !UploadCsrfManager.getInstance().checkAndRegister(csrf);

		// The grace rule applies only after handle has stored a last-upload time, which it does
		// only when at least one file was stored.
		if (request.getSession().getAttribute(LAST_UPLOAD_TIME_KEY) != null) {
			// Grace is given only when the registration check refused the token and the system
			// property equals the expected value.
			if (registered == false && System.getProperty("allow.multiple.uploads.for.csrf", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				// Repeated uploads with the same token are accepted within ten seconds of the last upload.
				try {
					// The attribute holds the millisecond time as a decimal string. A parse
					// failure is swallowed by the empty catch, and the method then returns
					// registered.
					long lastUploadTime = Long.parseLong((String) request.getSession().getAttribute(LAST_UPLOAD_TIME_KEY));
					// Example: with the last upload at 1,000,000 ms and now at 1,008,000, the
					// limit is 998,000 and the token is accepted. At 1,011,000 the limit is
					// 1,001,000, so it is refused.
					if (lastUploadTime > System.currentTimeMillis() - (10 * 1000 * 1)) {
						LoggingFW.log(10000, CSRF_SESSION_KEY, StringDecoder.decode(""));
						return true;
					}
				} catch (Throwable t) {
				}
			}
		}
		return registered;
	}

	/**
	 * Session key for the time of the last upload that stored files, written by handle and read by
	 * checkCsrfToken.
	 */
	private static final String LAST_UPLOAD_TIME_KEY = "LastUploadRequestTime";

	/**
	 * Used only as the logging category for token and encryption messages in this class, not as a
	 * session key.
	 */
	private static final String CSRF_SESSION_KEY = "UploadCsrf";

	/**
	 * Runs the checks in a fixed order: destination, token, write permission, quota, optional
	 * delay, size limit, then the transfer and post-processing. It returns false only when
	 * uploadFiles throws VelroniaException, and true on every other path, including refusals.
	 */
	@Override
	public boolean handle() {

		// The target folder path comes from the session; a null or blank value ends the request
		// before any check.
		String destination = (String) request.getSession().getAttribute("CurrentPathValue");

		String qs = request.getQueryString();

		// Logs the raw query string and all request headers together.
		LoggingFW.log(10000, "FileUpload", new StringBuilder(StringDecoder.decode("")).append(qs)
				.append("\r\n").append(getAllRequestHeaders()).toString());

		if (destination == null || destination.trim().length() == 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return true;
		}

		// The token check runs only when the disableCsrfPrevention setting is false and the system
		// property matches case-insensitively.
		if (!AppConfig.getInstance().getBooleanValue("disableCsrfPrevention")
				&& System.getProperty("enable.csrf.for.uploads", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {

			// Get the CSRF from QS parameter
			String csrf = request.getParameter(StringDecoder.decode(""));

			// When no parameter carries the token, the token is taken as everything after the
			// marker in the raw query string, including any later parameters. An index of 0 is
			// treated like not found, so a marker at the very start is ignored.
			if (csrf == null) {
				String str = StringDecoder.decode("");

				int idx = qs.indexOf(str);
				if (idx > 0) {
					try {
						csrf = qs.substring(idx + str.length());
					} catch (Throwable th) {
						LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
								.append(qs).toString());
					}
				}
			}

			// A rejected token logs the client IP and ends the request with true, without sending
			// an error response.
			if (!checkCsrfToken(csrf)) {

				LoggingFW.log(30000, this,
						new StringBuilder(StringDecoder.decode("")).append(ClientAddressResolver.getClientIp(request)).toString());

				return true;
			}
		}

		// A refused write is reported as security event 3, with the destination and the login.
		if (hasWritePermission() == false) {
			SecurityEventMailer.getInstance().reportEvent(request, 3,
					new StringBuilder(StringDecoder.decode("")).append(destination).toString(), worker.getLoginName());
			return true;
		}

		// On an over-quota result, a synthetic status is placed in the progress registry for this
		// session so that the client's progress display has something to read.
		if (!checkUserQuota(new StringBuffer())) {
			UploadProgressRegistry.getInstance().clear(request.getSession().getId());

			FileUploadStatus status = new FileUploadStatus(false);
			status.setFileName(StringDecoder.decode(""));

			String sessionId = request.getSession().getId();
			status.setSessionId(sessionId);
			// The total and the bytes read are both 100, so after the four-second sleep the entry
			// reads as fully done, and it is then removed.
			status.setTotalBytes(100);
			status.setMessage(StringDecoder.decode(""));

			// Report the refused upload as a finished one so that the progress display completes.
			UploadProgressRegistry.getInstance().add(status);
			FileUtil2.sleep(4000);
			status.setBytesRead(100);
			UploadProgressRegistry.getInstance().remove(request.getSession().getId());

			return true;
		}

		// The optional delay is read from a system property; a non-numeric value makes
		// Integer.parseInt throw.
		boolean slow = request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals("");

		if (slow) {
			int waitPeriod = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			FileUtil2.sleep(waitPeriod);
		}

		// Timing starts after the checks and the optional delay, so elapsedTime in the
		// notifications covers only the transfer.
		long start = System.currentTimeMillis();

		LoggingFW.log(10000, "FileUpload", new StringBuilder(StringDecoder.decode(""))
				.append(destination).toString());
		Auditor.getInstance().log(request, 20,
				new StringBuilder(StringDecoder.decode("")).append(destination).toString());

		// Uploads to a public-link folder get a size cap parsed from maxSizeForQSReceiving, stored
		// as a request attribute.
		if (request.getSession().getAttribute("QSFolderName4Upload") != null) {

			long maxFileSize = FileUtil2.parseSize(
					AppConfig.getInstance().getStringValue("maxSizeForQSReceiving", StringDecoder.decode("")));

			request.setAttribute("max.upload.size.in.bytes", new Long(maxFileSize));
		}

		List uploadedFiles = null;

		try {
			uploadedFiles = uploadFiles(request, "dnload", "", destination);
		} catch (VelroniaException se) {
			// Only error code 1000005 gets a 507 response. Other codes just return false, and a
			// failure to send the error is ignored.
			if (se.getErrorCode() == 1000005) {
				try {
					response.sendError(507, StringDecoder.decode(""));
				} catch (IOException e) {
					// Ignore
				}
			}
			return false;
		}

		long elapsedTime = System.currentTimeMillis() - start;

		if (uploadedFiles != null && uploadedFiles.size() > 0) {

			LoggingFW.log(10000, "FileUpload",
					uploadedFiles.size() + StringDecoder.decode(""));

			// CurrentMountingPoint must be non-null here; its trailing marker is stripped in the
			// same way as in getCurrentMountingPoint.
			String currentMountingPoint = (String) request.getSession().getAttribute(
					"CurrentMountingPoint");
			if (currentMountingPoint.endsWith(StringDecoder.decode("")))
				currentMountingPoint = currentMountingPoint.substring(0, currentMountingPoint.length() - 1);

			long totalUploadInBytes = 0;
			for (int i = 0; i < uploadedFiles.size(); i++) {

				// Entries carrying the marker name that createUploadFile uses for files locked by
				// another user are skipped. They are left out of auditing, mails, event logs and
				// the byte total.
				if (!((FileInfo) uploadedFiles.get(i)).getFileName().equals(
						"__ALREADY_CHECKED_OUT")) {
					Auditor.getInstance().log(
							request,
							12,
							new StringBuilder(StringDecoder.decode(""))
									.append(((FileInfo) uploadedFiles.get(i)).getFileName()).toString());
					LoggingFW.log(10000, "FileUpload", new StringBuilder(StringDecoder.decode(""))
							.append(((FileInfo) uploadedFiles.get(i)).getTitle()).toString());
					// Each file gets its own notification. All of them share the elapsed time of
					// the whole batch, and each uses the file's title as the comment.
					notifyUsers(currentMountingPoint, new File(((FileInfo) uploadedFiles.get(i)).getPath()), true,
							elapsedTime, ((FileInfo) uploadedFiles.get(i)).getTitle());

					FileEventLogger.getInstance().logEvent(request, new File(((FileInfo) uploadedFiles.get(i)).getPath()), 2,
							worker.getLoginName() != null ? worker.getLoginName() : StringDecoder.decode(""), 1, this,
							((FileInfo) uploadedFiles.get(i)).getTitle());
					totalUploadInBytes += ((FileInfo) uploadedFiles.get(i)).getFileSize();
				}
			}

			// The private-sharing flag is cleared only after the loop, so it suppresses mail for
			// every file of this request.
			request.getSession().removeAttribute("InhouseUserUploadingFileForQS");

			UserHolder user = UserManager.getInstance().fetchUserByLogin(worker.getLoginName());
			// Only the user's home folder triggers a recount of the user's disk usage; any named
			// folder is also recounted below.
			if (user != null && currentMountingPoint.equals("SYNAMAN_USER_HOME")) {
				user.calculateDiskUsageMT();
			}

			FolderHolder mountingPointHolder = UserManager.getInstance().getFolderByName(currentMountingPoint);
			if (mountingPointHolder != null) {
				mountingPointHolder.computeDiskUsageIfNecessary(true);
			}

			LoggingFW.log(10000, "FileUpload", new StringBuilder(StringDecoder.decode("")).append(totalUploadInBytes).toString());

			// Records this time for the grace rule in checkCsrfToken.
			request.getSession().setAttribute(LAST_UPLOAD_TIME_KEY, new StringBuilder().append(System.currentTimeMillis()).toString());

			return true;

		}

		// No stored files still returns true; only a log line marks the case.
		LoggingFW.log(10000, "FileUpload", StringDecoder.decode(""));
		return true;
	}

	/**
	 * Returns the current mounting point without its trailing character.
	 */
	private String getCurrentMountingPoint() {

		// Null-safe variant of the trimming done inline in handle and checkUserQuota; a null
		// attribute is returned as null.
		String currentMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
		if (currentMountingPoint != null) {
			if (currentMountingPoint.endsWith(StringDecoder.decode("")))
				currentMountingPoint = currentMountingPoint.substring(0, currentMountingPoint.length() - 1);
		}
		return currentMountingPoint;
	}

	/**
	 * Returns the e-mail address of the public link creator named in the request, if that user is known.
	 * 
	 * @return the address used for notification, or a default value when no creator is named.
	 */
	private String getPublicLinkCreatorEmail() {

		// The attribute may hold a login name. If a user with that login exists, that user's
		// e-mail replaces it; otherwise the attribute value is returned unchanged.
		String emailAddress = (String) request.getAttribute("NotifyToPublicLinkCreator");
		if (emailAddress != null) {
			UserHolder actualUser = UserManager.getInstance().fetchUserByLogin(emailAddress);
			if (actualUser != null) {
				emailAddress = actualUser.getEmail();
			}
		}
		return emailAddress != null ? emailAddress : StringDecoder.decode("");
	}

	/**
	 * This method can return login name of public link user.
	 */
	private String getPublicLinkUserName() {

		// A logged-in worker's login is returned as is. Without one, the name is built from the
		// public link owner's login, adding the link user name from the session when present.
		String returnValue = worker.getLoginName();

		if (returnValue == null) {
			PublicLinkBean pfoh = (PublicLinkBean) request
					.getAttribute("PublicLinkObjectInSession");

			if (pfoh != null) {
				String linkUserName = (String) request.getSession().getAttribute("");
				if (linkUserName != null) {
					returnValue = new StringBuilder(String.valueOf(pfoh.getOwnerLogin()))
							.append(StringDecoder.decode((""))).append(linkUserName)
							.append(StringDecoder.decode((""))).toString();
				} else {
					returnValue = pfoh.getOwnerLogin();
				}
			} else {
				returnValue = StringDecoder.decode((""));
			}
		}

		return returnValue;
	}

	/**
	 * Returns false to refuse the upload. In the home folder, the user is the worker or, failing
	 * that, the public link owner, and the quotaAction setting (default 1) decides. Action 1
	 * refuses silently, 2 reports event 6 and refuses, 3 reports and allows, and any other value
	 * allows. Elsewhere, the folder's own quota decides. An unknown user or folder always allows.
	 */
	private boolean checkUserQuota(StringBuffer quotaDesc) {

		String currentMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");

		if (currentMountingPoint.endsWith(StringDecoder.decode("")))
			currentMountingPoint = currentMountingPoint.substring(0, currentMountingPoint.length() - 1);

		if (currentMountingPoint.equalsIgnoreCase("SYNAMAN_USER_HOME")) {
			String userLogin = worker.getLoginName();
			if (userLogin == null) {
				PublicLinkBean pfoh = (PublicLinkBean) request
						.getAttribute("PublicLinkObjectInSession");
				if (pfoh != null) {
					userLogin = pfoh.getOwnerLogin();
				}
			}

			UserHolder user = UserManager.getInstance().fetchUserByLogin(userLogin);
			if (user != null) {
				if (user.isOverQuota()) {
					// The over-quota login is written into the caller's buffer; handle passes a
					// fresh buffer and does not read it.
					quotaDesc.append(userLogin);

					LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(worker.getLoginName())
							.append(StringDecoder.decode("")).append(user.getQuota()).append(StringDecoder.decode(""))
							.append(user.getActualDiskUsageAsStr(false)).toString());

					int quotaAction = AppConfig.getInstance().getIntValue(
							"quotaAction", 1);
					if (quotaAction == 2) {
						SecurityEventMailer.getInstance().reportEvent(request, 6, StringDecoder.decode(""), userLogin);
					}
					if (quotaAction == 3) {
						SecurityEventMailer.getInstance().reportEvent(request, 6, StringDecoder.decode(""), userLogin);
					}

					if (quotaAction == 1
							|| quotaAction == 2) {
						return false;
					}
				}
			}
			return true;
		}

		// If this is a shared folder, then check for folder level quota:
		FolderHolder mountingPointHolder = UserManager.getInstance().fetchFolderByPk(currentMountingPoint, request);
		if (mountingPointHolder != null) {
			if (mountingPointHolder.isOverQuota()) {
				LoggingFW.log(20000, this,
						new StringBuilder(StringDecoder.decode("")).append(worker.getLoginName()).append(StringDecoder.decode(""))
								.append(mountingPointHolder.getPkName()).toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Works in two modes. Without a public-link bean in the session it uses method 4: recipients
	 * are folder subscribers with the upload flag plus the public link creator. With the bean it
	 * uses method 3: the only recipient is the owner. It returns early when the private-sharing
	 * flag is set, when the folder is not found, or when there are no recipients.
	 */
	public void notifyUsers(String currentMountingPoint, File uploadedFile, boolean status, long elapsedTime,
			String comment) {

		PublicLinkBean pa = (PublicLinkBean) request.getSession().getAttribute("QSFolderName4Upload");

		boolean privateSharing = request.getSession().getAttribute(
				"InhouseUserUploadingFileForQS") != null;
		if (privateSharing)
			return;

		StringBuffer emails = new StringBuffer();

		UserHolder user;
		String fileNameWithRelPath;
		String userFullname;
		String userLogin;

		int method;

		if (pa == null) {
			method = 4;

			UserHolder creator;
			String userName = worker.getLoginName();
			if (userName == null) {
				userName = (String) request.getSession().getAttribute("PLC_USER_NAME_SESSION_VALUE");
			}

			// The login falls back to the value stored for the public link user, and creator is
			// dereferenced below, so it must resolve to a known user.
			creator = UserManager.getInstance().fetchUserByLogin(userName);

			FolderHolder holder = UserManager.getInstance().fetchFolderByPk(currentMountingPoint, creator);

			if (holder == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}

			if (uploadedFile != null) {
				fileNameWithRelPath = holder.getRelativePath(uploadedFile);
			} else {
				fileNameWithRelPath = holder.getPath();
			}
			userLogin = creator.getLogin();
			userFullname = creator.getFullName();

			// Only subscriptions flagged for uploads add their address, joined to earlier ones by
			// a separator string.
			for (int i = 0; i < holder.getNotifications().size(); i++) {
				if (holder.getNotifications().get(i).isUpload()) {
					if (emails.length() == 0) {
						emails.append(holder.getNotifications().get(i).getEmail());
					} else {
						emails.append("").append(
								holder.getNotifications().get(i).getEmail());
					}
				}
			}

			// Add the public link creator's address if it is not listed yet.
			if (request.getAttribute("NotifyToPublicLinkCreator") != null) {
				String emailAddress = (String) request.getAttribute("NotifyToPublicLinkCreator");
				UserHolder uh = UserManager.getInstance().fetchUserByLogin(emailAddress);
				if (uh != null) {
					emailAddress = uh.getEmail();
				}

				// The check is a case-insensitive substring search, so an address already
				// contained within a longer listed address counts as present and is not added
				// again.
				if (emails.toString().toLowerCase().indexOf(emailAddress.toLowerCase()) == -1) {
					if (emails.length() == 0) {
						emails.append(emailAddress);
					} else {
						emails.append("").append(emailAddress);
					}
				}
			}
		} else { // Upload from PLC
			method = 3;
			userLogin = pa.getOwnerLogin();
			// In this mode uploadedFile must be non-null; the path is the shared folder's path, a
			// separator, then the file name.
			fileNameWithRelPath = new StringBuilder(String.valueOf(pa.getFolderPath())).append("")
					.append(uploadedFile.getName()).toString();

			user = UserManager.getInstance().fetchUserByLogin(userLogin);
			if (user != null) {
				userFullname = user.getFullName();
				emails.append(user.getEmail());
			} else {
				// An unknown owner adds no address, so the early return below ends the method
				// without sending mail.
				userFullname = "";
			}
		}

		if (emails.length() == 0) {
			return;
		}

		String configPart1;
		boolean mixed = false;
		// mixed is true only when readConfigFile returns non-empty text. It then selects the
		// fillTemplate format argument, how the end-user names are combined, and sendNotification
		// instead of sendMailWithDefaults.
		if ((configPart1 = readConfigFile()) == null || configPart1.isEmpty()) {
			configPart1 = readConfigFileOrEmpty();
		} else {
			mixed = true;
		}

		String endUserNameV1 = request.getAttribute("PublicLinkEndUserName") != null ? (String) request
				.getAttribute("PublicLinkEndUserName") : StringDecoder.decode("");
		String endUserNameV2 = request.getAttribute("PublicLinkEndUserEmail") != null ? (String) request
				.getAttribute("PublicLinkEndUserEmail") : StringDecoder.decode("");
		String endUserNameV3 = "";

		String lastLoginUserName = (String) request.getSession().getAttribute("");
		// The session login is merged into the end-user e-mail only when the two differ, ignoring
		// case.
		if (lastLoginUserName != null && lastLoginUserName.equalsIgnoreCase(endUserNameV2) == false) {
			// Combine the session login with the end user's e-mail address when both are known
			if (endUserNameV2.isEmpty() || endUserNameV2.equalsIgnoreCase(StringDecoder.decode(""))) {
				endUserNameV2 = lastLoginUserName;
			} else if (mixed) {
				endUserNameV2 = new StringBuilder(String.valueOf(lastLoginUserName))
						.append(StringDecoder.decode(""))
						.append(endUserNameV2).append(StringDecoder.decode("")).toString();
			} else {
				endUserNameV2 = new StringBuilder(String.valueOf(lastLoginUserName))
						.append(StringDecoder.decode(""))
						.append(endUserNameV2).toString();
			}
		}

		// A full name or company stored in the session overrides the request-derived values.
		lastLoginUserName = (String) request.getSession().getAttribute("eu4PL_FullName");
		if (lastLoginUserName != null) {
			endUserNameV1 = lastLoginUserName;
		}

		String dump = (String) request.getSession().getAttribute("eu4PL_Company");
		if (dump != null) {
			endUserNameV3 = dump;
		}

		String emailSubject = AppConfig.getInstance().getStringValue(
				StringDecoder.decode(""), StringDecoder.decode(""));

		Hashtable params = new Hashtable();

		// With login method 2, a fixed name replaces the creator's full name.
		if (worker.getLoginMethod() == 2) {
			params.put("UserName", StringDecoder.decode(""));
		} else {
			params.put("UserName", userFullname);
		}

		String clientIp;
		// The forwarded-address header is used only when the UseForwardedIPForLogging property
		// matches and the header is non-empty; its first address is taken.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals(StringDecoder.decode(""))) {
			String xForwardedId = null;
			if ((xForwardedId = request.getHeader(StringDecoder.decode(""))) == null || xForwardedId.length() == 0) {
				clientIp = ClientAddressResolver.getClientIp(request);
			} else {
				clientIp = FileUtil2.extractFirstAddress(xForwardedId, true);
			}
		} else {
			clientIp = ClientAddressResolver.getClientIp(request);
		}

		String folderName;
		if (currentMountingPoint.equals("SYNAMAN_USER_HOME")) {
			folderName = StringDecoder.decode("");
		} else {
			folderName = currentMountingPoint;
		}

		// When the request attribute is present, the file name and the two related fields are
		// copied from request attributes and no download link is built.
		if (request.getAttribute(StringDecoder.decode("")) != null) {
			params.put("FileName", (String) request.getAttribute(StringDecoder.decode("")));
			params.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
			params.put(StringDecoder.decode(""), (String) request.getAttribute(StringDecoder.decode("")));
		} else if (uploadedFile != null) {
			// buildFileLink falls back to the plain file name if storing the link token fails.
			params.put(
					"FileName",
					buildFileLink(currentMountingPoint, fileNameWithRelPath, uploadedFile.getName(),
							userLogin));
			params.put(StringDecoder.decode(""), FileUtil2.formatSize(uploadedFile.length()));
			// Public-link uploads show only the bare name; folder uploads show the path relative
			// to the folder.
			if (method == 3) {
				params.put(StringDecoder.decode(""), uploadedFile.getName());
			} else {
				params.put(StringDecoder.decode(""), fileNameWithRelPath);
			}
		}
		params.put(StringDecoder.decode(""), endUserNameV1);
		params.put(StringDecoder.decode(""), endUserNameV2);
		params.put(StringDecoder.decode(""), endUserNameV3);
		if (method == 3 && folderName.equals("QUICK_SHARE_MP")) {
			params.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			params.put(StringDecoder.decode(""), folderName);
		}
		params.put(StringDecoder.decode(""), FileUtil2.formatDuration(elapsedTime));
		params.put(StringDecoder.decode(""), clientIp);
		params.put("Status",
				status ? StringDecoder.decode("") : StringDecoder.decode(""));

		params.put(StringDecoder.decode(""), getConnectingUrl());

		String message = FileUtil2.fillTemplate(configPart1, params, mixed ? StringDecoder.decode("")
				: StringDecoder.decode(""));

		// A non-blank comment is always appended to the message. It is stored as a note only when
		// the setting allows it, the value passes isParameterValueKosher and a file exists;
		// otherwise a rejection is logged with the client IP.
		if (comment != null) {
			if (comment.trim().length() > 0) {
				message = message + StringDecoder.decode("") + comment;
				if (!AppConfig.getInstance().getBooleanValue("ignoreCommentsFromPublicLinkUpload")) {
					if (RequestHelper.isParameterValueKosher(StringDecoder.decode(""), comment, false) && (uploadedFile != null)) {

						CommentService.getInstance().addNote(
								UserFileManagerServer.getDataFolder2(),
								uploadedFile,
								comment,
								new StringBuilder(StringDecoder.decode("")).append(clientIp).toString());
					} else {
						LoggingFW.log(30000, this,
								new StringBuilder(StringDecoder.decode(""))
										.append(ClientAddressResolver.getClientIp(request)).append(StringDecoder.decode(""))
										.append(comment).toString());
					}
				}
			}
		}

		int sendStatus = 0;
		if (mixed) {
			sendStatus = new EmailSender().sendNotification(emails.toString(), emailSubject,
					message);
		} else {
			sendStatus = new EmailSender().sendMailWithDefaults(emails.toString(), emailSubject,
					message);
		}
		// Only send status 3 is logged; other results pass silently.
		if (sendStatus == 3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Returns true at once when the request attribute is present. Otherwise it denies the write if
	 * any folder mapping of the user for this folder disallows writes, or if a public folder with
	 * the same shared name disallows public writes. A folder in neither list is allowed. The
	 * worker's login must resolve to a known user.
	 */
	private boolean hasWritePermission() {

		if (request.getAttribute(StringDecoder.decode("")) != null) {
			return true;
		}

		String currentMountingPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
		String username = worker.getLoginName();

		UserHolder currUserHolder = null;

		if (currentMountingPoint.endsWith(StringDecoder.decode(""))) {
			currentMountingPoint = currentMountingPoint
					.substring(0, currentMountingPoint.length() - 1);
		}

		currUserHolder = UserManager.getInstance().fetchUserByLogin(username);
		List slist = currUserHolder.getFolderMappings();

		UserFolder sharingFolder;
		for (int i = 0; i < slist.size(); i++) {
			sharingFolder = (UserFolder) slist.get(i);
			if (currentMountingPoint.equals(sharingFolder.getSharedFolderNamePk())) {
				if (!sharingFolder.isAllowWrite()) {
					return false;
				}
			}
		}

		List publicFolders = UserManager.getInstance().getPublicFolders();
		for (Iterator iter = publicFolders.iterator(); iter.hasNext();) {
			FolderHolder folderHolder = (FolderHolder) iter.next();
			if (currentMountingPoint.equals(folderHolder.getSharedName())) {
				if (folderHolder.isPublicWrite() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks run in order: harmful extension, lock held by another user, file access notification,
	 * then the choice of the target file. The buffer named contentType carries back the refusal
	 * message for marker files.
	 */
	@Override
	protected File createUploadFile(String destination, String fileName, String alternateDestination,
			StringBuffer contentType) {

		LoggingFW.log(10000, "FileUpload", getAllRequestParametersWithValue());

		// A file with a harmful extension is either saved under a changed name or denied.
		if (AppConfig.getInstance().getLongValue("harmfulExtAction", 0) == 1) {
			if (ExtensionChecker.getInstance().isHarmful(new File(fileName))) {

				SecurityEventMailer.getInstance().reportEvent(
						request,
						7,
						new StringBuilder(StringDecoder.decode("")).append(fileName)
								.append(StringDecoder.decode("")).toString(), getPublicLinkUserName());
				return new File(destination, new StringBuilder(String.valueOf(fileName))
						.append(StringDecoder.decode("")).toString());
			}
		} else if (AppConfig.getInstance().getLongValue("harmfulExtAction", 0) == 2) { // Deny uploading

			if (ExtensionChecker.getInstance().isHarmful(new File(fileName))) {
				SecurityEventMailer.getInstance().reportEvent(
						request,
						7,
						new StringBuilder(StringDecoder.decode("")).append(fileName)
								.append(StringDecoder.decode("")).toString(), getPublicLinkUserName());
				// The file name and a reason go into the buffer, and the marker path tells the
				// caller the file was refused.
				contentType.append(fileName).append(StringDecoder.decode(""));
				return new File("__FILENAME_DENIED_BY_RULES");
			}
		}

		boolean overwrite = AppConfig.getInstance().getBooleanValue(
				"overwriteExistingFileWhenUploading");
		// Locks are checked only when overwriting is enabled, since otherwise a clashing name is
		// renamed anyway.
		if (overwrite && AppConfig.getInstance().getBooleanValue("fileLockingEnabled")) {
			FileLockInfo fli = FileLockRegistry.getInstance().getEntry(new File(destination, fileName));
			if (fli != null) {
				// Check if this file is locked by the same user
				String clientId = worker.getLoginName();
				// Anonymous uploads skip the lock check, as does a lock held by a user who no
				// longer exists.
				if (clientId != null && fli.getUserName().equalsIgnoreCase(clientId) == false) {
					UserHolder actualUser = UserManager.getInstance().fetchUserByLogin(fli.getUserName());
					if (actualUser != null) {
						contentType.append(fileName).append(
								new StringBuilder(StringDecoder.decode("")).append(actualUser.getFullName())
										.append(StringDecoder.decode("")).toString());
						return new File("__ALREADY_CHECKED_OUT");
					}
				}
			}
		}

		// Both branches yield the same text, so logReference is just the header value. A missing
		// header appends the text null.
		String logReference = isPublicLinkRequest() ? "" : "";
		String d = request.getHeader(StringDecoder.decode(""));
		logReference += d;

		// Listeners hear of the write before the target file is chosen, so the notice names the
		// original file name even if a renamed file is used.
		FileAccessNotifier.getInstance().notifyListeners(null, new File(destination, fileName),
				FileAccessEvent.faWrite,
				(worker.getLoginName() == null ? getPublicLinkCreatorEmail() : worker.getLoginName()),
				ClientAddressResolver.getClientIp(request), logReference, getPublicLinkEndUserEmail(),
				getCurrentMountingPoint(), 0);

		// Image uploads always go to the base class, bypassing the rename rule below.
		if ("image".equals(alternateDestination)) {
			return super.createUploadFile(destination, fileName, alternateDestination, contentType);
		}

		// Existing files may be overwritten, so keep the original name.
		if (AppConfig.getInstance().getBooleanValue("overwriteExistingFileWhenUploading")) {
			return super.createUploadFile(destination, fileName, alternateDestination, contentType);
		}

		// If file already exists, then add some suffix to the new file name
		File file = new File(destination, fileName);
		// A clashing name is replaced by the result of getRenamedFileSuffix, which is returned
		// directly as the file without calling the base class.
		if (file.exists()) {
			fileName = getRenamedFileSuffix(fileName);
			file = new File(fileName);
			return file;
		} else {
			return super.createUploadFile(destination, fileName, alternateDestination, contentType);
		}
	}

	/**
	 * A null or empty attribute is replaced by a fixed default, so the result is never null.
	 */
	private String getPublicLinkEndUserEmail() {
		String returnValue = (String) request
				.getAttribute("PublicLinkEndUserEmail");

		if (returnValue == null || returnValue.isEmpty()) {
			returnValue = StringDecoder.decode("");
		}
		return returnValue;
	}

	/**
	 * Stops when an anonymous upload lands in the home folder. Otherwise a file is virus-scanned
	 * when the license type is at least 3 and a scan rule matches. A scanned file ends in one of
	 * two ways: if infected it is deleted, and if clean it is moved to a suffixed path. Either way
	 * the method returns, so a scanned file is never encrypted here.
	 */
	@Override
	protected void fileUploadCompleted(File uploadedFile) {

		String currentMountingPointFriendlyName = getCurrentMountingPoint();
		String userLogin = getEffectiveUserLogin();
		if (userLogin == null && currentMountingPointFriendlyName.equals("SYNAMAN_USER_HOME")) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		// Anti Virus
		if (LicBean.getInstance().getLicType() >= 3) {
			// Check if this file should be scanned for anti virus. Call the plugin implementation if so required.
			ScanResult res = AntiVirusConfig.getInstance().getScanResult(uploadedFile);
			if (res != null) {
				String info = new StringBuilder(StringDecoder.decode(""))
						.append(ClientAddressResolver.getClientIp(request)).append(StringDecoder.decode(""))
						.append(userLogin).toString();
				// The infection result is read back from the shared AntiVirusConfig instance after
				// scanFile, not from a return value.
				AntiVirusConfig.getInstance().scanFile(uploadedFile, request, res, userLogin);

				if (AntiVirusConfig.getInstance().isInfected()) { // Infected. Delete the uploaded file.
					LoggingFW.log(10000, "ANTI_VIRUS_LOG",
							new StringBuilder(StringDecoder.decode("")).append(uploadedFile).append(info).toString());
					uploadedFile.delete();
					return;

				} else { // A clean file is handed over under a suffixed name.
					File gfile = new File(new StringBuilder(String.valueOf(uploadedFile.getAbsolutePath()))
							.append(StringDecoder.decode("")).toString());
					LoggingFW.log(10000, "ANTI_VIRUS_LOG",
							new StringBuilder(StringDecoder.decode("")).append(uploadedFile).append(StringDecoder.decode(""))
									.append(gfile).append(info).toString());
					// A failed move is only logged; the file then stays under its original name.
					boolean ok = FileInfoPrinter.createFileOperations().moveFile(uploadedFile, gfile);
					if (!ok) {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
					return;
				}
			}
		}

		// Encryption depends on the folder and the effective user; result 1 means success, and any
		// other code is logged as a warning.
		boolean encrypt = UserManager.getInstance().isFolderEncrypted(currentMountingPointFriendlyName,
				userLogin);
		if (encrypt) {
			String keyFile = SettingsStore.getInstance().getEncryptionKey();
			FileEncryptor fe = new FileEncryptor();
			int ret = fe.encryptFile(uploadedFile, keyFile);
			if (ret != 1) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode(""))
						.append(ret).toString());
				return;
			} else if (ret == 1) {
				LoggingFW.log(10000, CSRF_SESSION_KEY,
						new StringBuilder(StringDecoder.decode("")).append(uploadedFile).toString());
			}
		}
	}

	/**
	 * Returns the login stored for the public link user when the request names a matching original
	 * operator, otherwise the worker's login.
	 */
	private String getEffectiveUserLogin() {

		// Returns the stored session value only when both that value and the originalOperator
		// attribute exist and the attribute matches, ignoring case. Otherwise it returns the
		// worker's login, which may be null.
		String key = "PLC_USER_NAME_SESSION_VALUE";

		if (request.getSession().getAttribute(key) != null) {
			if (request.getAttribute("originalOperator") != null) {
				if (request.getAttribute("originalOperator").toString()
						.equalsIgnoreCase(StringDecoder.decode(""))) {
					return request.getSession().getAttribute(key).toString();
				}
			}
		}
		return worker.getLoginName();
	}

	/**
	 * Reads the template from the config folder, first downloading it from the patches root URL if
	 * the file is missing. It returns null on a download or read failure, and notifyUsers then
	 * falls back to readConfigFileOrEmpty.
	 */
	private String readConfigFile() {

		File fs0 = null;

		fs0 = new File(new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder()))
				.append(StringDecoder.decode("")).toString());

		if (!fs0.exists()) {
			try {
				FileUtil2.writeFile(fs0,
						FileUtil2.fetchUrl(new StringBuilder(String.valueOf(StaticConfig.getInstance().getPatchesRootUrl()))
								.append(StringDecoder.decode("")).toString()));
			} catch (VelroniaException e) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return null;
			}
		}

		try {
			return FileUtil2.readFile(fs0);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Stores a token that records the file name, relative path, folder and owner, then builds a
	 * link from the registry's base link and the token's value. Either checked exception is
	 * logged, and the plain file name is returned so the mail still names the file.
	 */
	private String buildFileLink(String parentFolderFriendlyName, String folderRelativePath, String fileName,
			String download4ownerEmail) {
		try {
			SessionToken st = new SessionToken();
			st.setIssuedAt(fileName);
			st.setSessionKey(folderRelativePath);
			st.setUserId(parentFolderFriendlyName);
			st.setExpiresOn(download4ownerEmail);

			DfdHolderStore holderStore = new DfdHolderStore();
			holderStore.setToken(st);
			holderStore.store();

			// Build the link
			String link = LinkRegistry.getLink(true);
			link = new StringBuilder(String.valueOf(link)).append(StringDecoder.decode("")).append(st.getToken())
					.toString();

			link = new StringBuilder(StringDecoder.decode("")).append(link).append(StringDecoder.decode(""))
					.append(fileName).append(StringDecoder.decode("")).toString();

			return link;

		} catch (VelroniaException sex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(sex.getMessage()).toString());
		} catch (InvalidInputException iie) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(iie.getMessage()).toString());
		}
		return fileName;
	}

	private boolean isPublicLinkRequest() {

		// A public-link request is recognised only by the selected link id in the session.
		if (request.getSession().getAttribute("SelectedPublicLinkId") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Works like readConfigFile, but if the download fails it tries to rename an alternate file
	 * found by LinkRegistry into place. Failures return a fixed fallback string instead of null,
	 * so notifyUsers always has a template.
	 */
	private String readConfigFileOrEmpty() {

		File fs0 = null;

		fs0 = new File(new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder()))
				.append(StringDecoder.decode("")).toString());

		LinkRegistry lr = LinkRegistry.getInstance();
		// The alternate is looked up before the existence check, so it is ready for the rename if
		// the download fails.
		File fs1 = lr.findAlternateFile(fs0, StringDecoder.decode(""));

		if (!fs0.exists()) {
			try {
				FileUtil2.writeFile(fs0,
						FileUtil2.fetchUrl(new StringBuilder(String.valueOf(StaticConfig.getInstance().getPatchesRootUrl()))
								.append(StringDecoder.decode("")).toString()));
			} catch (VelroniaException e) {
				boolean renamed = false;
				if (fs1 != null) {
					if (fs1.renameTo(fs0)) {
						LoggingFW.log(30000, this,
								StringDecoder.decode(""));
						renamed = true;
					}
				}
				if (!renamed) {
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
					return StringDecoder.decode("");
				}
			}
		}

		try {
			return FileUtil2.readFile(fs0);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return StringDecoder.decode("");
	}
}
