/*
 * Adds per-user behavior to the default file manager server, keyed on the UserHolder that
 * getUserHolder finds from the session. That user decides the mounting points (home directory,
 * mapped folders, public folders), which folders can be reached, how disk usage and quotas are
 * tracked, and who receives security-event reports. After the base class finishes a paste, unzip
 * or zip, the matching override refreshes disk usage for the user or folder, or logs a file event.
 * Selected files in encrypted folders are first copied out through FileEncryptor into a temp
 * folder under tempZipDirPath. Public-link requests pass a chain of checks in
 * generatePublicLinkChecked before LinkRegistry creates the link, and file notes and locks go to
 * CommentService and FileLockRegistry.
 */
package com.velronia.wefmanager.server2;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.store.CommentService;
import com.velronia.commons.store.FileUploadBase;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FlaggedEntry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AuthWorker;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.events.FileEventLogger;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.util.FileLockInfo;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.SecurityEventMailer;
import com.velronia.wefmanager.util.SettingsStore;
import com.velronia.wefmanager.util.FileLockRegistry;
import com.velronia.wefmanager.util.UsageTipProvider;
import com.velronia.wefmanager.util.UploadCsrfManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserFileManagerServer extends DefaultFileManagerServer {

	public static final String emptyPlaceholder = "";

	/**
	 * Read once from a system property, with a default, when the class loads; getDataFolder2
	 * appends it to the configured data folder, where notes are stored.
	 */
	public static final String dataDirName = System.getProperty(unnamed.M.B(""), unnamed.M.B("")) ;

	public static final String emptyValue = "";
	public static final String emptyLabel = "";

	/**
	 * Read once when the class loads; it is both the zip temp folder and the parent of the
	 * per-request folders that prepareEncryptedFiles creates.
	 */
	public static final String tempZipDirPath = System.getProperty(unnamed.M.B(""), unnamed.M.B("")) ;

	public UserFileManagerServer() {
	}

	/**
	 * Picks an icon URL for a file from its extension, checking that the icon exists on disk under
	 * the web root. An imageSize of 2 selects its own subfolder, file suffix and URL prefix, and
	 * any other size shares the second set. If the icon is missing, a generic icon for that size
	 * is returned, and directories skip straight to the generic returns at the end.
	 */
	public String getImagePath(File file, int imageSize) {
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, unnamed.M.B("") + file.getName());
		}

		if (file != null && !file.isDirectory()) {
			String extension = getFileExtension(file);
			// Three extensions are remapped to other extensions before the lookup, so they share
			// the icon of the extension they map to.
			if (extension != null && extension.equalsIgnoreCase(unnamed.M.B(""))) {
				extension = unnamed.M.B("");
			}
			if (extension != null && extension.equalsIgnoreCase(unnamed.M.B(""))) {
				extension = unnamed.M.B("");
			}
			if (extension != null && extension.equalsIgnoreCase(unnamed.M.B(""))) {
				extension = unnamed.M.B("");
			}

			String subFolder = imageSize == 2 ? unnamed.M.B("") : unnamed.M.B("");
			String imageFolder = StaticConfig.getInstance().getWebRootDir(true) + subFolder;
			String suffix = imageSize == 2 ? unnamed.M.B("") : unnamed.M.B("");

			// The icon path is the web root folder, then the size subfolder, then the lower-cased
			// extension, then the suffix; for example, extension PDF with size 2 looks for "pdf"
			// plus the size-2 suffix in the size-2 folder.
			File imageFile = new File(imageFolder + extension.toLowerCase() + suffix);
			if (imageFile.exists()) {
				if (imageSize == 2) {
					return unnamed.M.B("") + imageFile.getName();
				}
				return unnamed.M.B("") + imageFile.getName();
			}

			if (imageSize == 2) {
				return unnamed.M.B("");
			}
			return unnamed.M.B("");
		}

		if (imageSize == 2) {
			return unnamed.M.B("");
		}
		return unnamed.M.B("");
	}

	/**
	 * The base class performs the paste, and only then is cached usage refreshed, so the figures
	 * include the pasted files. A full recalculation runs for the user when the target mount is
	 * the home area, and for a shared folder when pathPoint names one.
	 */
	public PasteOptions paste(HttpServletRequest request, String pathPoint, String pathAfterMountPoint, PasteOptions options) throws AFEException {
		PasteOptions result = super.paste(request, pathPoint, pathAfterMountPoint, options);

		// Update folder size...
		UserHolder holder = null;
		if ((holder = getUserHolder(request)) != null && pathPoint.startsWith(emptyValue)) {
			holder.calculateDiskUsage();
		}

		FolderHolder folderHolder = null;
		if ((folderHolder = getFolderHolder(pathPoint)) != null) {
			folderHolder.computeDiskUsageIfNecessary(true);
		}
		return result;
	}

	/**
	 * Returns null when the session has no resolvable user. The array is sized exactly and filled
	 * in a fixed order: home directory, then mapped folders, then public folders. For example, a
	 * home directory, 2 mappings and 3 public folders give 6 entries, with home at index 0,
	 * mappings at 1 to 2 and public folders at 3 to 5. A folder that is both mapped and public is
	 * listed twice.
	 */
	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		UserHolder holder = null;
		if ((holder = getUserHolder(request)) == null) {
			return null;
		}

		List<UserFolder> folderMappings = holder.getFolderMappings();
		List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();
		File homeDir = holder.getHomeDirectory();

		// One entry per folder mapping and public folder, plus one for the home directory
		MountingPoint[] points = new MountingPoint[folderMappings.size() + publicFolders.size() + (homeDir == null ? 0 : 1)];

		int index = 0;

		// home directory goes first
		if (homeDir != null) {
			// The home mount's key is emptyValue, the same value that the paste, unzip, deletion
			// and quota methods test with startsWith to recognise the user's own area.
			points[index++] = new MountingPoint(emptyValue, unnamed.M.B(""), MountingPoint.getFullPermission());
		}

		// Then come, folders associated with user
		for (int i = 0; i < folderMappings.size(); i++) {
			// Mapped folders keep each mapping's own permission flag, while the home entry above
			// always has full permission.
			points[index++] = new MountingPoint(folderMappings.get(i).getSharedFolderNamePk(), folderMappings.get(i).getSharedFolderNamePk() + unnamed.M.B(""), folderMappings.get(i).getPermFlag());
		}
		// Then come public folders
		for (int i = 0; i < publicFolders.size(); i++) {
			points[index++] = new MountingPoint(publicFolders.get(i).getPkName(), publicFolders.get(i).getPkName() + unnamed.M.B("") , publicFolders.get(i).getPermissionsForPublicFolders());
		}

		return points;
	}

	/**
	 * Takes the login from the AuthWorker session attribute. If there is no AuthWorker, or it has
	 * no login, the login comes from a separate session string attribute instead. Returns null
	 * only when there is no AuthWorker and no such string; otherwise the lookup is left to
	 * UserManager. request.getSession() creates a session if none exists.
	 */
	protected UserHolder getUserHolder(HttpServletRequest request) {
		AuthWorker auther = null;
		String login = null;
		if ((auther = (AuthWorker) request.getSession().getAttribute(unnamed.M.B(""))) == null) {
			if ((login = (String) request.getSession().getAttribute(unnamed.M.B(""))) == null) {
				return null;
			}
		}
		else if ((login = auther.getLogin()) == null) {
			login = (String) request.getSession().getAttribute(unnamed.M.B(""));
		}

		return UserManager.getInstance().fetchUserByLogin(login);
	}

	/**
	 * Returns the folder the selected files are taken from. If the folder is
	 * encrypted, the files are first decrypted into a temporary folder.
	 */
	public File getPathAfterPreparation(HttpServletRequest request, String remoteDir, File folderPath, String[] names) {
		UserHolder holder = null;
		if ((holder = getUserHolder(request)) != null) {
			// When the source folder is encrypted, the caller receives a temp folder in place of
			// folderPath, and must take the selected names from there.
			return prepareEncryptedFiles(request, remoteDir, folderPath, names, holder.getLogin());
		}
		else {
			LoggingFW.log(30000, this, unnamed.M.B(""));
		}
		return folderPath;
	}

	/**
	 * Null yields null, so callers simply skip the folder usage refresh. Only one trailing
	 * occurrence of the separator is removed before the remaining name is looked up in
	 * UserManager.
	 */
	private FolderHolder getFolderHolder(String totalPath) {
		if (totalPath == null) {
			return null;
		}

		// strip the trailing separator
		if (totalPath.endsWith(unnamed.M.B(""))) {
			totalPath = totalPath.substring(0, totalPath.length() - 1);
		}
		return UserManager.getInstance().getFolderByName(totalPath);
	}

	/**
	 * Returns null on success and a message string on every failure. The checks run in order: note
	 * content, then a logged-in user, then the combined relPath and fileName (a rejected name also
	 * triggers a security report through isFileNameKosher), then the target's existence. A blank
	 * fileName attaches the note to the folder itself.
	 */
	public String setFileNote(HttpServletRequest request, String dir, String relPath, String fileName, String note) {
		if (RequestHelper.isParameterValueKosher(unnamed.M.B(""), note, false) == false) {
			return unnamed.M.B("");
		}

		UserHolder holder = null;
		if ((holder = getUserHolder(request)) == null) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			return unnamed.M.B("");
		}

		// Replaces a null name so the concatenation and trim below work on a real string.
		fileName = fileName == null ? emptyValue : fileName;
		if (isFileNameKosher(request, relPath + fileName) == false) {
			return unnamed.M.B("");
		}

		File targetFile = null;
		if (fileName.trim().length() == 0) {
			targetFile = getFilePath(request, dir, relPath);
		}
		else {
			targetFile = new File(getFilePath(request, dir, relPath), fileName);
		}

		if (targetFile.exists() == false) {
			LoggingFW.log(40000, this, unnamed.M.B("") + targetFile.getAbsolutePath() + unnamed.M.B(""));
			// The returned error message includes the requested fileName, while the log records
			// the absolute path.
			return unnamed.M.B("") + fileName;
		}

		// Notes are kept under getDataFolder2, keyed by the target file, with the user's full name
		// as author.
		CommentService.getInstance().addNote(getDataFolder2(), targetFile, note, holder.getFullNameNeverBlank());
		return null;
	}

	/**
	 * The folder is the configured data folder plus dataDirName. When no data folder is
	 * configured, dataDirName alone is used, which resolves against the process working directory.
	 * A missing folder is created on each call.
	 */
	public static File getDataFolder2() {
		String dataDir = StaticConfig.getInstance().getDataFolder();
		if (dataDir != null && dataDir.length() > 0) {
			dataDir = dataDir + FileUtil2.fileSeparator + dataDirName;
		}
		else {
			dataDir = dataDirName;
		}

		File dataDirectory = new File(dataDir);
		if (!dataDirectory.exists()) {
			dataDirectory.mkdirs();
		}

		return dataDirectory;
	}

	/**
	 * Two specific relPath values are granted any permission without consulting the base class;
	 * every other path goes through the base check.
	 */
	public boolean checkForAccess(HttpServletRequest request, String relPath, int requestedPermFlag) {
		if (relPath.equals(unnamed.M.B("")) || relPath.equals(emptyLabel)) {
			return true;
		}
		return super.checkForAccess(request, relPath, requestedPermFlag);
	}

	/**
	 * Only deletions in the home area adjust the user's cached usage, and the result is clamped at
	 * zero. For example, a usage of 100 with 150 deleted becomes 0, not -50.
	 */
	protected void notifyDeletion(HttpServletRequest request, String pointPoint, long size, int numFiles) {
		UserHolder holder = null;
		if ((holder = getUserHolder(request)) == null) {
			return;
		}
		if (pointPoint.startsWith(emptyValue)) {
			long usage = holder.getActualDiskUsage();
			usage = usage - size;
			holder.setActualDiskUsage( usage >= 0 ? usage : 0);
		}
	}

	/**
	 * Nothing is removed outright: files and directories both go through the same moveToRecycleBin
	 * call under the logged-in user's name. A path that is neither a file nor a directory, such as
	 * one that no longer exists, returns an empty FlaggedEntry(0, 0L).
	 */
	protected FlaggedEntry deleteActualFile(HttpServletRequest request, String pathPoint, File pathFile) {
		String loggedInUserName = getLoggedInUserName(request);
		if (loggedInUserName == null) {
			LoggingFW.log(40000, this, unnamed.M.B("") + pathFile );
			return new FlaggedEntry(0, 0L);
		}

		if (pathFile.isDirectory()) {
			return com.velronia.wefmanager.recycler.RecycleBinManager.getInstance().moveToRecycleBin(loggedInUserName, pathPoint, pathFile, true);
		}
		else if (pathFile.isFile()) {
			return com.velronia.wefmanager.recycler.RecycleBinManager.getInstance().moveToRecycleBin(loggedInUserName, pathPoint, pathFile, true);
		}
		else {
			LoggingFW.log(40000, this, unnamed.M.B("") + pathFile + unnamed.M.B(""));
			return new FlaggedEntry(0, 0L);
		}
	}

	protected File getTempFilePathForZippedFiles() {
		File temp = new File( tempZipDirPath);
		if (temp.exists() == false) {
			temp.mkdirs();
		}

		return temp;
	}

	/**
	 * Unzips a zip file if possible.
	 * @param request http request
	 * @param pathPoint mount point
	 * @param pathAfterMountPoint Relative path after the mount point
	 */
	public String unzipFiles(HttpServletRequest request, String pathPoint, String pathAfterMountPoint, String unzippedFolderName) throws AFEException {
		// Post-processing runs only when the base returns a non-null result that does not start
		// with emptyValue. It logs event type 4 for the new folder, then refreshes usage in the
		// same way as paste.
		String result = super.unzipFiles(request, pathPoint, pathAfterMountPoint, unzippedFolderName);
		if (result != null && result.startsWith( emptyValue) == false) {
			AuthWorker auther = (AuthWorker) request.getSession().getAttribute(unnamed.M.B(""));
			// Used as the logged login when the session has no AuthWorker.
			String loginName = unnamed.M.B("") ;
			if (auther != null) {
				loginName = auther.getLogin();
			}

			// The event file is the relative path after the mount point joined with the new
			// folder's name, not an absolute path.
			FileEventLogger.getInstance().logEvent(request, new File(pathAfterMountPoint, unzippedFolderName), 4, loginName, 1, this, null);

			// Update folder size...
			UserHolder holder = null;
			if ((holder = getUserHolder(request)) != null) {
				if (pathPoint.startsWith(emptyValue)) {
					holder.calculateDiskUsage();
				}
			}

			FolderHolder folderHolder = null;
			if ((folderHolder = getFolderHolder(pathPoint)) != null) {
				folderHolder.computeDiskUsageIfNecessary(true);
			}
		}
		return result;
	}

	/**
	 * Decrypts and copies a file. If a destination folder is not encrypted,
	 * then this method will not get called.
	 */
	private boolean copyFileToFolder(File tempFolder, String dynamicKey, File file) {
		boolean error = false;
		FileEncryptor encryptor = new FileEncryptor(null);
		// The size probe uses the key's hashCode, while processFile below receives the key string
		// itself.
		long fileSizeBeforeEncryption = encryptor.getOriginalSize(file, dynamicKey.hashCode());

		if (fileSizeBeforeEncryption == -1L) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			error = true;
		}
		if (fileSizeBeforeEncryption == -2L) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			error = true;
		}
		if (fileSizeBeforeEncryption == -3L) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			error = true;
		}
		if (fileSizeBeforeEncryption == -4L) {
			LoggingFW.log(40000, this, unnamed.M.B(""));
			error = true;
		}
		// From here on, tempFolder holds the output file path, which has the same name as the
		// source file inside the temp folder.
		tempFolder = new File(tempFolder, file.getName());
		try {
			encryptor.processFile(file, tempFolder, dynamicKey, false);
		}
		catch (IOException exp) {
			LoggingFW.log(40000, this, unnamed.M.B("") + file);
			return true;
		}
		catch (VelroniaException exp) {
			LoggingFW.log(40000, this, unnamed.M.B("") + file);
			return true;
		}

		return error;
	}

	/**
	 * If the dir is encrypted, then its contents need to be decrypted. This
	 * method copies and decrypts the content.
	 */
	private void copyFolderRecursively(File tempFolder, String dynamicKey, File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		File newTempFolder = null;
		for (int i = 0; i < files.length; i++) {
			newTempFolder = new File(tempFolder, dir.getName());
			newTempFolder.mkdirs();
			if (files[i].isFile()) {
				copyFileToFolder(newTempFolder, dynamicKey, files[i]);
			}
			else if (files[i].isDirectory()) {
				copyFolderRecursively(newTempFolder, dynamicKey, files[i]);
			}
		}
	}

	/**
	 * Builds the client's settings from system properties, AppConfig, the branding, the license
	 * status and the current user. Every call creates a new holder, so nothing is carried over
	 * between requests.
	 */
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder holder = new ConfigParamHolder();
		String appName = System.getProperty(unnamed.M.B(""), unnamed.M.B(""));
		String directUploadAppServerPath = AppConfig.getInstance().getStringValue("");

		// A missing or empty upload base, or one equal to a specific value, leaves the upload URL
		// as the bare application name; any other value is used as its prefix.
		if (directUploadAppServerPath == null || directUploadAppServerPath.length() <= 0 || directUploadAppServerPath.equals(unnamed.M.B(""))) {
			// Keep the default upload URL
		}
		else {
			appName = directUploadAppServerPath + appName;
		}

		holder.setUploadUrl(appName);
		holder.setDownloadUrl(unnamed.M.B(""));
		holder.setPreviewUrl(unnamed.M.B(""));
		holder.setWindowTitle(Brander.getInstance().getExplorerTitle());

		holder.setDefaultSubjectDownload(AppConfig.getInstance().getStringValue(unnamed.M.B(""), unnamed.M.B("")));
		holder.setDefaultSubjectUpload(AppConfig.getInstance().getStringValue(unnamed.M.B(""), unnamed.M.B("")));

		holder.setAllowFileNote(AppConfig.getInstance().getStringValue("", unnamed.M.B("")).equalsIgnoreCase(unnamed.M.B("")));

		// The default public-link expiration index is 6 when no value is configured.
		holder.setPubLinkExpIndex(AppConfig.getInstance().getIntValue(unnamed.M.B(""), 6));

		holder.setUploadMessage(AppConfig.getInstance().getStringValue("", "") );
		holder.setUploadMessageWhenDndNotSupported(AppConfig.getInstance().getStringValue("", unnamed.M.B("")) );

		holder.setAllowVersioning(false);
		holder.setMandatoryPasswordForPBLinks(AppConfig.getInstance().getBooleanValue(""));
		holder.setFileLockingEnabled(AppConfig.getInstance().getBooleanValue(""));
		holder.setNotifyCreator(System.getProperty(unnamed.M.B(""), unnamed.M.B("")).equals(unnamed.M.B("")));

		holder.setCsrfParamForUpload(unnamed.M.B(""));
		// The upload CSRF token is tied to the current session, and the upload form sends it under
		// the parameter name set just above.
		holder.setCsrfToken(UploadCsrfManager.getInstance().getSessionKey(request.getSession()));

		// Drag-and-drop upload is switched on only when this flag is false; otherwise the setter
		// is never called and the holder keeps its own default.
		if(AppConfig.getInstance().getBooleanValue("") == false){
			holder.setAllowDragDropUpload(true);
		}

		LicenseChecker2 checker = new LicenseChecker2();
		int licenseStatus = checker.getLicenseStatus(true);
		int trialDays = checker.getStoredDays();

		// The license status maps to the professional flag and trialPeriodOver. A status of 100
		// gives professional with 3. Any other status of 2 or more gives professional with 2.
		// Below 2 gives non-professional, with 1 if the stored days are negative and 3 otherwise.
		// For example, status 1 with -5 days gives non-professional and 1.
		if (licenseStatus >= 2) {
			holder.setProfessional(true);
			if (licenseStatus == 100) {
				holder.setTrialPeriodOver(3);
			}
			else {
				holder.setTrialPeriodOver(2);
			}
		}
		else {
			holder.setProfessional(false);

			if (trialDays < 0) {
				holder.setTrialPeriodOver(1);
			}
			else {
				holder.setTrialPeriodOver(3);
			}
		}

		// Searching needs a status of 3 or more, so status 2 is professional but has no search.
		holder.setAllowSearching(licenseStatus >= 3);
		holder.setAllowSearchingContents(false);
		holder.setAllowPublicLinks(AppConfig.getInstance().getStringValue( "", unnamed.M.B("")).equalsIgnoreCase( unnamed.M.B("")));
		// For Plex users the public link setting is reversed.
		UserHolder uholder = getUserHolder(request);
		if (uholder != null && uholder.isPlex()) {
			holder.setAllowPublicLinks(!holder.isAllowPublicLinks());
				}

		String usageTip = null;
		// The tip is set only when it is non-blank.
		if ((usageTip = new UsageTipProvider().getUsageTip(request, response)) != null && usageTip.trim().length() > 0) {
			holder.setUsageTip(usageTip);
		}

		return holder;
	}

	/**
	 * Any error text written to meta is discarded here, so the caller sees only the returned
	 * string.
	 */
	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String currentPathAfterMountingPoint, String[] fileNames, boolean preserveHierarchy,
		int expirationIndex, boolean emailNotification, String recipientName, String recipientAddress, String senderAddress, String senderName,
		String subject, String note, boolean passwordProtected) {
		PublicLinkMeta meta = new PublicLinkMeta();
		return generatePublicLinkChecked(request, mountingPoint, currentPathAfterMountingPoint, fileNames, preserveHierarchy, expirationIndex, emailNotification, recipientName, recipientAddress, senderAddress, senderName,  subject, note, passwordProtected, meta);
	}
	/**
	 * When no user is found, returns a fixed string rather than null.
	 */
	public String getLoggedInUserName(HttpServletRequest request) {
		UserHolder u = getUserHolder(request);
		if (u != null) {
			return u.getLogin();
				}
		return unnamed.M.B("");
			}

	/**
	 * A folder found by currentDir that is over its quota wins first. Otherwise the user's own
	 * quota applies, but only for the two identifiers of the home area. Any other directory
	 * reports false.
	 */
	protected boolean isQuotaReached(HttpServletRequest request, String currentDir) {
		FolderHolder currentFolder =  null;
		if((currentFolder = UserManager.getInstance().fetchFolderByPk(currentDir, request)) != null){
			if(currentFolder.isOverQuota()){
				return true;
			}
		}

		UserHolder holder = null;
		if ((holder = getUserHolder(request)) != null) {
			if (currentDir.equals(emptyValue) || currentDir.equals(unnamed.M.B(""))) {
	    		return holder.isOverQuota();
			}
		}
		return false;
	}

	/**
	 * Resolves the target the same way as setFileNote, with a blank name meaning the folder
	 * itself. Returns null when the file or its note is missing. html chooses between text built
	 * with an author and date header and the raw note.
	 */
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String pathPoint, String pathAfterMountingPiont, String fileName, boolean html) {
		File file = null;
    	if (fileName != null && fileName.length() > 0) {
    		file = new File(getFilePath(request, pathPoint, pathAfterMountingPiont), fileName);
    	}
    	else {
    		file = getFilePath(request, pathPoint, pathAfterMountingPiont);
    	}

    	if (file.exists() == false) {
    		return null; // Silently go out.
    	}

    	FileUploadBase fub = CommentService.getInstance().loadNote(getDataFolder2(), file);
    	if (fub == null) {
    		return null; // Silently go out...
    	}

    	FileNoteHolder holder = new FileNoteHolder();
    	holder.setAuthor(fub.getAuthor());
    	holder.setCreatedOn(fub.getCreatedOn());
    	holder.setHTML(true);
    	holder.setLastModifiedOn(fub.getLastModifiedOn());
		if (html) {
    		holder.setNote(buildNoteText(fub));
		}
    	else {
    		holder.setNote(fub.getNote());
    	}
		return holder;
	}

	/**
	 * This method determines whether a folder is accessible to a user or not.
	 */
	private boolean isFolderAccessible(UserHolder holder, String requestedParentFolderPk) {
		if (requestedParentFolderPk.equals(emptyValue)) {
			return true; // home directory is always accessible.
		}

		List<UserFolder> list = holder.getFolderMappings();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSharedFolderNamePk().equals(requestedParentFolderPk)) {
				return true;
			}
		}

		List<FolderHolder> publicFolders = UserManager.getInstance().getPublicFolders();
		for (int i = 0; i < publicFolders.size(); i++) {
			if (publicFolders.get(i).getPkNameNeverNull().equals(requestedParentFolderPk)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The trailing '/' or '\' is always in the fake path. This needs to be striped
	 * before conducting any search.<br>
	 * eg: If a mount point is: "Group1/" this will be resolved to: C:\Data\Group1\
	 * The split between mounting point and path after that does contain the '\' at the end.
	 * So, this needs to be striped.
	 */
	public File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		return resolveFolderPath(request,  mountingPoint, getUserHolder(request));
	}

	/**
	 * new File("") is the "not resolved" result, returned when there is no user, no home
	 * directory, an unknown folder key or a folder the user may not reach.
	 * generatePublicLinkChecked detects it by its empty path. The folder's existence is checked
	 * before access, so an unknown key never triggers a security report.
	 */
	public File resolveFolderPath(HttpServletRequest request, String requestedParentFolderPk, UserHolder holder) {

		if (holder == null) {
			return new File("");
		}

		File folderPath;
		if (requestedParentFolderPk.equals(emptyValue)) {
			if ((folderPath = holder.getHomeDirectory()) == null) {
				return new File("");
			}
		}
		else {
    		FolderHolder folderHolder = null;
    		if ((folderHolder = UserManager.getInstance().fetchFolderByPk(requestedParentFolderPk, holder)) == null) {
    			return new File("");
    		}
    		
    		// Is the user really allowed to see this folder????
    		if (isFolderAccessible(holder, requestedParentFolderPk) == false) {
    			LoggingFW.log(30000, this, unnamed.M.B("") + holder.getLogin() + unnamed.M.B("") + requestedParentFolderPk);
    			if (request != null) {
    				// The mail report needs the request, so calls with a null request only log.
    				SecurityEventMailer.getInstance().reportEvent(request, 2, unnamed.M.B("")+ requestedParentFolderPk, holder.getLogin());
    			}
    			return new File("");
    		}
    		folderPath = new File(folderHolder.getPath()).getAbsoluteFile();
    	}
		
		return folderPath;
	}

	/**
	 * Null becomes emptyValue, so callers such as includeSubFolders can compare the result without
	 * a null check.
	 */
	protected String stripTrailingSlash(String folderName) {
		if (folderName == null) {
			return emptyValue;
		}
		if (folderName.endsWith(unnamed.M.B(""))) {
			folderName = folderName.substring(0, folderName.length() - 1);
		}

		return folderName;
	}


	/**
	 * Handles multiple selected files.
	 */
	protected void handleMultipleFilesDownload(HttpServletRequest request, String pathPoint, String relPathAfterMountingPoint, String[] nameOfFilesOrFolder) {
		if (nameOfFilesOrFolder.length == 0) {
			return;
		}

		LoggingFW.log(20000, this, unnamed.M.B("") + relPathAfterMountingPoint);
		File pathFile = getFilePath(request, pathPoint, relPathAfterMountingPoint);
		for (int i = 0; i < nameOfFilesOrFolder.length; i++) {
			Auditor.getInstance().log(request, 11, unnamed.M.B("") + pathFile.getAbsolutePath() + FileUtil2.fileSeparator + nameOfFilesOrFolder[i]);
		}
	}

	/**
	 * Every caller in this class, including setFileNote and generatePublicLinkChecked, goes
	 * through this override, so any name it rejects also mails a type-2 security event, though
	 * only when a user is known.
	 */
	public boolean isFileNameKosher(HttpServletRequest request, String filenName) {
		boolean ok = super.isFileNameKosher(request, filenName);
		if (ok == false) {
			UserHolder holder = getUserHolder(request);
			if (holder != null) {
				String userId = holder.getLogin();
				SecurityEventMailer.getInstance().reportEvent(request, 2, unnamed.M.B("") + filenName, userId);
		}
		}
		return ok;
	}

	/**
	 * Unencrypted folders return path unchanged. Otherwise each selected entry is written into a
	 * new temp folder named from the session id and the current time in milliseconds, under
	 * tempZipDirPath. If creating that folder fails, the failure is logged and the copy still goes
	 * ahead. A failed file returns the original path at once, leaving the temp folder partly
	 * filled. Errors inside subfolders do not change the result.
	 */
	public File prepareEncryptedFiles(HttpServletRequest request, String pathPoint, File path, String[] nameOfFilesOrFolder, String loggedInUser) {
		boolean goForEncryption = UserManager.getInstance().isFolderEncrypted(pathPoint, loggedInUser);
		if (goForEncryption == false) {
			return path;
		}

		// Create a temp folder...
		File tempFolder = new File(tempZipDirPath, request.getSession().getId() + emptyValue + System.currentTimeMillis());
		boolean s = tempFolder.mkdirs();
		if (!s) {
			LoggingFW.log(40000, this, unnamed.M.B("") + tempFolder);
		}
		String dynamicKey = SettingsStore.getInstance().getEncryptionKey();

		// Copy all the files or folders from "path" to tempFolder
		for (int i = 0; i < nameOfFilesOrFolder.length; i++) {
			File file = new File(path, nameOfFilesOrFolder[i]);
			// Skips a name that resolves outside path, for example one that uses ".." segments, so
			// only entries inside the selected folder are copied.
			if (isInsideFolder(path, file) == false) {
				LoggingFW.log(30000, this, "Entry is outside of the selected folder: " + nameOfFilesOrFolder[i]);
				continue;
			}

			if (file.isFile()) {
				if (copyFileToFolder(tempFolder, dynamicKey, file) == true) {
					return path;
				}
			}
			else if (file.isDirectory()) {
				copyFolderRecursively(tempFolder, dynamicKey, file);
			}
		}
		return tempFolder;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended to the base so
	 * that a sibling sharing the prefix does not count: with base /data/a, the path /data/ab is
	 * outside, and /data/a/../b becomes /data/b, also outside. A failure to canonicalise counts as
	 * outside.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException exp) {
			return false;
		}
	}

	/**
	 * Passes when a user resolves. Otherwise it throws AFEException if there is no AuthWorker, if
	 * the AuthWorker has no login, or if its auth level is 0. An AuthWorker with a login and a
	 * nonzero level passes even when no UserHolder resolves.
	 */
	protected void validateSession(HttpServletRequest request) throws AFEException {
		UserHolder holder = getUserHolder(request);
		if (holder != null) {
			return;
		}

		AuthWorker auther = (AuthWorker) request.getSession().getAttribute(unnamed.M.B(""));
		if ( auther == null) {
			throw new AFEException(unnamed.M.B(""), true);
		}
		else {
			if (auther.getLogin() == null || auther.getAuthLevel() == 0) {
				throw new AFEException(unnamed.M.B(""), true);
			}
		}
	}

	/**
	 * @return TRUE for the home directory, the IncludeFolders flag of a folder mapped to the user,
	 * or TRUE for a public folder when public folders are allowed; FALSE otherwise.
	 */
	public boolean includeSubFolders(HttpServletRequest request, String fullFolderName) {
		UserHolder holder = getUserHolder(request);
		if (holder == null) {
			return false;
	}
		// Normalising first lets "name" and "name" with a trailing separator match the same
		// mapping key; the first matching mapping decides the result.
		fullFolderName = stripTrailingSlash(fullFolderName);
		if (fullFolderName.equals(emptyValue)) {
			return true;
}

		List<UserFolder> ufList = holder.getFolderMappings();
		for (int i = 0; i < ufList.size(); i++) {
			if (ufList.get(i).getSharedFolderNamePk().equals(fullFolderName)) {
				return ufList.get(i).isIncludeFolders();
			}
		}
		if (AppConfig.getInstance().getBooleanValue("") == true &&
				UserManager.getInstance().isPublicFolder(fullFolderName) == true) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the link, or an error string with the same reason put in meta. The checks run in
	 * order: every file name, then the hierarchy option, then the recipient and sender addresses,
	 * then a required selection when the hierarchy is not preserved, then the relative path's form
	 * and name, then mount resolution, and finally the physical folder's existence. Only when all
	 * of these pass is LinkRegistry called.
	 */
	public String generatePublicLinkChecked(HttpServletRequest request, String mountingPoint, String currentPathAfterMountingPoint, String[] fileNames, boolean preserveHierarchy,
		int expirationIndex, boolean emailNotification, String recipientName, String recipientAddress, String senderAddress, String senderName,
		String subject, String note, boolean passwordProtected, PublicLinkMeta meta ) {

		if (fileNames != null && fileNames.length > 0) {
			for (int i = 0; i < fileNames.length; i++) {
				if (isFileNameKosher(request, fileNames[i]) == false) {
					// The warning records the path, the client IP and the login, while the client
					// receives only a generic message.
					LoggingFW.log(30000, this, unnamed.M.B("") + currentPathAfterMountingPoint + unnamed.M.B("") + ClientAddressResolver.getClientIp(request) + unnamed.M.B("") + getLoggedInUserName(request));
					meta.setErrorMessage(unnamed.M.B("") );
					return unnamed.M.B("");
				}
			}
		}

		if (preserveHierarchy && System.getProperty("", "").equals(unnamed.M.B(""))) {
			meta.setErrorMessage(unnamed.M.B(""));
			return unnamed.M.B("");
		}

		// Blank addresses skip validation, so sending no mail needs no address.
		if (recipientAddress != null && recipientAddress.trim().length() > 0) {
			if (MailUtil.isValidEmail(recipientAddress) == false) {
				meta.setErrorMessage(unnamed.M.B(""));
				return unnamed.M.B("");
			}
		}

		if (senderAddress != null && senderAddress.length() > 0) {
			if (MailUtil.isValidEmail(senderAddress) == false) {
				meta.setErrorMessage(unnamed.M.B(""));
				return unnamed.M.B("");
			}
		}

		if (preserveHierarchy == false) {
			// Sanity check: files must be selected.
			if (fileNames == null || fileNames.length == 0) {
				meta.setErrorMessage(unnamed.M.B(""));
				return unnamed.M.B("");
			}
		}

		// Make sure the folder selected is a valid folder
		if (currentPathAfterMountingPoint != null && currentPathAfterMountingPoint.length() > 0 && currentPathAfterMountingPoint.startsWith(emptyValue) == false) {
			meta.setErrorMessage(unnamed.M.B(""));
			return unnamed.M.B("");
		}

		if (currentPathAfterMountingPoint != null && currentPathAfterMountingPoint.length() > 0 && isFileNameKosher(request, currentPathAfterMountingPoint) == false) {
			LoggingFW.log(30000, this, unnamed.M.B("") + currentPathAfterMountingPoint + unnamed.M.B("") + ClientAddressResolver.getClientIp(request) + unnamed.M.B("") + getLoggedInUserName(request));
			meta.setErrorMessage(unnamed.M.B("") );
			return unnamed.M.B("") ;
	}

		// Reject a mounting point that did not resolve (an empty root) and physical folders containing a forbidden sequence
		File mountRoot = getAbsolutePathFromMountingPoint(request, mountingPoint);
		String nameOfPhysicalFolder = mountRoot.getAbsolutePath();

		if (mountRoot.getPath().length() == 0 || nameOfPhysicalFolder.indexOf("") >= 0) {
			LoggingFW.log(30000, this, unnamed.M.B("") + mountingPoint + unnamed.M.B("") + ClientAddressResolver.getClientIp(request) + unnamed.M.B("") + getLoggedInUserName(request));
			meta.setErrorMessage(unnamed.M.B(""));

			return unnamed.M.B("");
		}
		// The two parts are joined as plain strings, so the separator between them has to come
		// from currentPathAfterMountingPoint itself; for example, /srv/Group1 plus /docs/ gives
		// /srv/Group1/docs/.
		nameOfPhysicalFolder += currentPathAfterMountingPoint;

		if (new File(nameOfPhysicalFolder).exists() == false) {
			LoggingFW.log(30000, this, unnamed.M.B("") + nameOfPhysicalFolder + unnamed.M.B("") + ClientAddressResolver.getClientIp(request) + unnamed.M.B("") + getLoggedInUserName(request));
			meta.setErrorMessage(unnamed.M.B(""));

			return unnamed.M.B("");
		}

		// LinkRegistry receives the resolved physical folder path, not the relative path the
		// client sent.
		return LinkRegistry.getInstance().generateLink(request, mountingPoint, nameOfPhysicalFolder, fileNames, preserveHierarchy, expirationIndex, emailNotification,
					recipientName, recipientAddress, senderAddress, senderName, subject, note, passwordProtected, meta);
	}

	/**
	 * Paths in the home area report the user's actual usage, and other paths report the named
	 * folder's quota usage. A null path, a missing user or an unknown folder returns a fixed
	 * string.
	 */
	public String getQuotaValue(HttpServletRequest request, String totalPath) throws AFEException {
		if (totalPath == null) {
			return unnamed.M.B("");
		}

		if (totalPath.startsWith(emptyValue)) {
			UserHolder holder = null;
			if ((holder = getUserHolder(request)) == null) {
				return unnamed.M.B("");
			}
			return holder.getActualDiskUsageAsStr(true);
		}
		else {
			FolderHolder fHolder = null;
			if ((fHolder = getFolderHolder(totalPath)) == null) {
				return unnamed.M.B("");
			}
			return fHolder.getQuotaUsageForWeb(true);
		}
	}

	/**
	 * Generates a public link and returns its meta data.
	 */
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mountingPoint, String currentPathAfterMountingPoint, String[] fileNames,
			boolean preserveHierarchy, int expirationIndex, boolean emailNotification, String recipientName, String recipientAddress, String senderAddress, String senderName,
			String subject, String note, boolean passwordProtected) {

		PublicLinkMeta meta = new PublicLinkMeta();
		// The returned link string is dropped, so callers rely on what generatePublicLinkChecked
		// and LinkRegistry write into meta.
		generatePublicLinkChecked(request, mountingPoint, currentPathAfterMountingPoint, fileNames, preserveHierarchy, expirationIndex, emailNotification, recipientName, recipientAddress,
				senderAddress, senderName, subject, note, passwordProtected, meta);
		return meta;
	}

	public File getFilePath(HttpServletRequest request, String pathPoint, String relPathAfterMountingPoint) {
		// A relative path that lacks either of the two accepted prefixes gets emptyValue put in
		// front, so the base always receives a prefixed path.
		if (relPathAfterMountingPoint != null && (relPathAfterMountingPoint.startsWith(emptyValue) || relPathAfterMountingPoint.startsWith(unnamed.M.B("")) )) {
			return super.getFilePath(request, pathPoint, relPathAfterMountingPoint);
		}

		return super.getFilePath(request, pathPoint, emptyValue + relPathAfterMountingPoint);
	}

	/**
	 * Builds the text from fixed strings around the author, the last-modified date formatted by
	 * FileUtil2, and the note body.
	 */
	private String buildNoteText(FileUploadBase fub) {
		String note = unnamed.M.B("") + fub.getAuthor() + unnamed.M.B("") + FileUtil2.formatDate(fub.getLastModifiedOn()) + unnamed.M.B("");
		note += fub.getNote() + unnamed.M.B("");
		return note;
	}

	/**
	 * Returns 0 for no lock or not applicable, 1 when the current user holds the lock, and 2 when
	 * someone else does. A missing file, locking turned off, no registry entry or no user all give
	 * 0. The lock's getFolderPk value is compared to the login ignoring case; lockOrRelease stores
	 * the login as the first FileLockInfo argument.
	 */
	protected int getFileFlag(HttpServletRequest request, File file) {

		if (file.exists() == false) {
			return 0;
		}

		if (AppConfig.getInstance().getBooleanValue("") == false) {
			return 0;
		}

		// Determine if the file is locked by another user...
		FileLockInfo flock = FileLockRegistry.getInstance().getEntry(file);
		if (flock == null) {
			return 0;
		}
		UserHolder holder = getUserHolder(request);
		if (holder == null) {
			return 0; // Go along...
		}

		if (flock.getFolderPk().equalsIgnoreCase(holder.getLogin())) {
			return 1;
		}

		// File is locked by others..
		return 2;
	}

	/**
	 * Only a resolved user can lock or release. The lock key combines the mount point with the
	 * joined path and file name.
	 */
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean release, String mountingPoint, String pathAfterMountingPoint, String filename) {

		LockFileStatus status = new LockFileStatus();
		// determine the owner...
		UserHolder holder = getUserHolder(request);
		if (holder == null) {
			// Only users can lock files...
			status.setMessage(unnamed.M.B(""));
			return status;
		}

		if (release) {
			// Pass the key to be searched to remove entry...
			boolean really = FileLockRegistry.getInstance().releaseLock(mountingPoint, FileLockInfo.joinPath(pathAfterMountingPoint, filename), holder.getLogin());
			status.setSuccess(true);
			status.setLocked(false);

			if  (really) {
				status.setMessage(emptyValue);
			} else {
				status.setMessage(unnamed.M.B(""));
			}

			return status;
		}

		// Create a lock entry and then add to cache...
		try {
			// The FileLockInfo constructor can reject its input with InvalidInputException, and
			// that message is passed back to the client. A null resolved file is also a failure,
			// and nothing is registered.
			FileLockInfo flock = new FileLockInfo(holder.getLogin(), mountingPoint, pathAfterMountingPoint, filename);
			File file = flock.getFile();
			if (file != null) {
				FileLockRegistry.getInstance().lockFile(file, flock);
				status.setSuccess(true);
				status.setLocked(true);
				status.setMessage(emptyValue);

				return status;
			}
			
			status.setSuccess(false);
			status.setMessage(unnamed.M.B(""));
			return status;
		}
		catch(InvalidInputException exp) {
			status.setSuccess(false);
			status.setMessage(unnamed.M.B("") + exp.getMessage());
			return status;
		}
	}

	/**
	 * A null message from the base means the zip succeeded; only then is a file event logged,
	 * listing each source file. Errors are returned without logging.
	 */
	public String zipFiles(HttpServletRequest request, String pathPoint, String relPathAfterMountingPiont, String filename, String[] nameOfFilesOrFolder) throws AFEException {

		String msg = super.zipFiles(request, pathPoint, relPathAfterMountingPiont, filename, nameOfFilesOrFolder);

		if (msg == null) {
			AuthWorker auther = (AuthWorker) request.getSession().getAttribute(unnamed.M.B(""));
			String loggedInUser = unnamed.M.B("");
			if (auther != null) {
				loggedInUser = auther.getLogin();
			}

			File folder = getFilePath(request, pathPoint, relPathAfterMountingPiont);
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < nameOfFilesOrFolder.length; i++) {
				files.add(new File(folder, nameOfFilesOrFolder[i]));
			}

			// The event type is 1 when the archive name starts with emptyValue and 3 otherwise.
			int eventType = 3;
			if (filename.startsWith(emptyValue)) {
				eventType = 1;
			}
			FileEventLogger.getInstance().logEvent(request, files, eventType, loggedInUser, 1, this, null);

			return msg;
		}

		return msg;
	}
}
