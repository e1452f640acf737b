/*
 * Connects a generic file manager's browsing, upload, lock, search, transfer and download
 * operations to the account held in the HTTP session. Most methods start with findCurrentUser,
 * which turns the session's user name into a CacheFolder through AccountManager; a null there
 * usually ends the call early with an empty or fixed result. Folder keys become directories
 * through getDirectory, getBaseDirectory and resolveFolder, and resolveFolder checks shared-folder
 * access and raises an alert when access is refused. Downloads are staged by decrypting the
 * selected files into a per-session folder under tempRoot. Transfer requests pass an ordered chain
 * of checks in runTransfer before AccessRouter runs them.
 */
package com.velronia.wefmanager.servlet;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.client.FileOptions;
import com.velronia.ajaxfe.client.RecordInfo;
import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.client.SearchOptions;
import com.velronia.ajaxfe.client.ToggleState;
import com.velronia.ajaxfe.client.UploadSettings;
import com.velronia.ajaxfe.filemanager.FileManager;
import com.velronia.cache.CacheManager;
import com.velronia.cache.SyncSettings;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.common.util.FileTally;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.sradef.servlet.PageRouter;
import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.AlertManager;
import com.velronia.wefmanager.license2.CsrfTokenManager;
import com.velronia.wefmanager.license2.FileLockInfo;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.LicenseStore;
import com.velronia.wefmanager.license2.LockedFileRegistry;
import com.velronia.wefmanager.license2.UsageTipService;
import com.velronia.wefmanager.recycle.RecycleBin;
import com.velronia.wefmanager.upload2.UploadNotifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Declares no instance fields, so calls share no state through this object; per-user data comes
 * from the session and from singletons on every call.
 */
public class FileManagerServlet extends FileManager {

	/**
	 * Both paths are read from system properties once, when the class loads, with coded defaults;
	 * changing the properties later has no effect on these fields.
	 */
	public static final String storageSubdir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	public static final String tempRoot = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	/**
	 * Key that resolveFolder and hasAccess treat as the user's home folder; trimSuffix also
	 * returns it for a null path.
	 */
	public static final String rootFolderKey = "";

	/**
	 * Used as the default for a missing relocation name in processUpload and as the prefix added
	 * in getDirectory.
	 */
	public static final String emptyText = "";

	/**
	 * resolveFolder returns a File built from this path whenever nothing resolves, and runTransfer
	 * detects that case by its empty getPath().
	 */
	public static final String emptyPath = "";

	/**
	 * Places the storage folder under the configured data directory, or uses storageSubdir alone
	 * as a relative path when no data directory is set. A missing folder is created, but the
	 * result of mkdirs is not checked, so the returned File may still not exist.
	 */
	public static File storageDir() {

		String baseDir = ServerConfig.getInstance().getDataDirectory();
		if (baseDir != null && baseDir.length() > 0) {
			baseDir += FileUtils.DEFAULT_VALUE + storageSubdir;
		} else {
			baseDir = storageSubdir;
		}
		File baseDirFile = new File(baseDir);

		if (!baseDirFile.exists()) {
			baseDirFile.mkdirs();
		}
		return baseDirFile;
	}

	/**
	 * Returns null when the session has no user. Otherwise the array is sized exactly: with a home
	 * directory, 2 own folders and 3 shared folders it holds 6 entries. The home entry goes at
	 * index 0, then own folders, then shared folders, and k ends equal to the array length.
	 */
	@Override
	public AccessFlags[] listAccessFlags(HttpServletRequest request) {
		CacheFolder user = findCurrentUser(request);
		if (user == null)
			return null;

		List folders = user.getFolders();
		List sharedFolders = AccountManager.getInstance().getSharedFolders();
		File root = user.getHomeDirectory();
		AccessFlags[] point = new AccessFlags[folders.size() + sharedFolders.size() + (root == null ? 0 : 1)];
		int k = 0;

		if (root != null) {
			point[k++] = new AccessFlags(rootFolderKey, StringDecoder.decode(""), AccessFlags.defaultFlags());
		}
		for (int i = 0; i < folders.size(); i++) {
			point[k++] = new AccessFlags(((CacheEntry) folders.get(i)).getName(), ((CacheEntry) folders.get(i)).getName() + StringDecoder.decode(""), ((CacheEntry) folders.get(i)).getAccessFlags());
		}
		for (int i = 0; i < sharedFolders.size(); i++) {
			point[k++] = new AccessFlags(((CacheEntry2) sharedFolders.get(i)).getName(), ((CacheEntry2) sharedFolders.get(i)).getName() + StringDecoder.decode(""), ((CacheEntry2) sharedFolders.get(i)).getAccessFlags());
		}
		return point;
	}

	/**
	 * Builds the client upload configuration from system properties, settings, branding, the
	 * session's CSRF key and the license state, then adjusts it for the current user.
	 */
	@Override
	public UploadSettings getUploadSettings(HttpServletRequest request, HttpServletResponse response) {
		UploadSettings u = new UploadSettings();

		String uri = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		String basePath = null;
		// The base path is prefixed to the upload URL only when it is non-empty and differs from
		// one coded value; otherwise the property value is used as it stands.
		if ((basePath = Settings.getInstance().getString("")) != null) {
			if (basePath.length() > 0) {
				if (basePath.equals(StringDecoder.decode("")))
					;
				else {
					uri = basePath + uri;
				}
			}
		}
		u.setUploadUrl(uri);
		u.setTargetFolder(StringDecoder.decode(""));
		u.setUploadFolder(StringDecoder.decode(""));
		u.setButtonHint(BrandSettings.getInstance().getExplorerTitle());
		u.setUploadButtonLabel(Settings.getInstance().getValue(StringDecoder.decode(""), StringDecoder.decode("")));
		u.setServerPath(Settings.getInstance().getValue(StringDecoder.decode(""), StringDecoder.decode("")));
		u.setAllowOverwrite(Settings.getInstance().getValue("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		// Falls back to 6 parallel uploads when the setting is absent.
		u.setConcurrentUploads(Settings.getInstance().getInt(StringDecoder.decode(""), 6));

		u.setDropMessage(Settings.getInstance().getValue("", ""));
		u.setHintText(Settings.getInstance().getValue("", StringDecoder.decode("")));
		u.setEnabled(false);
		u.setAllowUpload(Settings.getInstance().getBoolean(""));
		u.setConfirmed(Settings.getInstance().getBoolean(""));
		u.setDragEnabled(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
		u.setCustomTitle(StringDecoder.decode(""));

		u.setTokenSuffix(CsrfTokenManager.getInstance().getSessionKey(request.getSession()));

		if (Settings.getInstance().getBoolean("") == false) {
			u.setUploading(true);
		}

		LicenseChecker lc = new LicenseChecker();
		int lstatus = lc.getLicenseStatus(true);
		int days = lc.getStoredDaysLeft();
		// License mapping. A status of 2 or higher allows delete, with count 3 for status 100 and
		// 2 otherwise. Below 2, delete is refused and the count depends on the stored days, for
		// example status 1 with days -5 gives 1, while days 0 gives 3.
		if (lstatus >= 2) {
			u.setAllowDelete(true);
			if (lstatus == 100) {
				u.setUploadCount(3);
			} else
				u.setUploadCount(2);
		} else {
			u.setAllowDelete(false);
			if (days < 0) {
				u.setUploadCount(1);
			} else {
				u.setUploadCount(3);
			}
		}

		// Status 100 also satisfies this, so it enables single-file mode together with count 3.
		u.setSingleFile(lstatus >= 3);
		u.setAllowFolders(false);

		// A user whose toggle is set gets the opposite of the configured value rather than a fixed
		// one; with no user in session the configured value stands.
		u.setConfirmDelete(Settings.getInstance().getValue("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		CacheFolder user;
		if ((user = findCurrentUser(request)) != null) {
			if (user.togglesConfirmDelete()) {
				u.setConfirmDelete(!u.isConfirmDelete());
			}
		}

		String url = null;
		url = new UsageTipService().getUsageTip(request, response);
		// A blank or null tip leaves the delete URL unset.
		if (url != null && url.trim().length() > 0) {
			u.setDeleteUrl(url);
		}
		return u;
	}

	/**
	 * Returns null on success and a message string on any failure. The steps are: validate
	 * watchedSubDir, require a user, check that the combined path is safe, resolve the target,
	 * require it to exist, then record it with CacheManager under the user's account key.
	 */
	@Override
	public String processUpload(HttpServletRequest request, String rootKey, String targetFolder, String relocateOrInitiate, String watchedSubDir) {
		if (BaseHandler.isSafeInput(StringDecoder.decode(""), watchedSubDir, false) == false) {
			return StringDecoder.decode("");
		}

		CacheFolder cf;
		if ((cf = findCurrentUser(request)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return StringDecoder.decode("");
		}

		if (relocateOrInitiate == null) {
			relocateOrInitiate = emptyText;
		}

		// The concatenated folder and name are checked before any File is built, so a relocation
		// name cannot move the target outside the checked path.
		if (isSafePath(request, targetFolder + relocateOrInitiate) == false)
			return StringDecoder.decode("");

		File createNewTarget;
		File file;
		// A blank relocation name targets the folder itself rather than a child entry.
		if (relocateOrInitiate.trim().length() == 0) {
			file = createNewTarget = getDirectory(request, rootKey, targetFolder);
		} else {
			file = createNewTarget = new File(getDirectory(request, rootKey, targetFolder), relocateOrInitiate);
		}

		if (!file.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
			// The failure text carries the relocation name so the client can tell which entry was
			// missing.
			return StringDecoder.decode("") + relocateOrInitiate;
		}

		CacheManager.getInstance().update(storageDir(), file, watchedSubDir, cf.getAccountKey());

		return null;
	}

	/**
	 * Every failure returns a File with an empty path instead of null, so callers must test the
	 * path rather than the reference. The request may be null, in which case the access log is
	 * still written but no alert is raised.
	 */
	public File resolveFolder(HttpServletRequest request, String requestedFolder, CacheFolder user) {

		if (user == null) {
			return new File(emptyPath);
		}

		// The root key maps to the home directory; a user without one gets the empty-path File.
		if (requestedFolder.equals(rootFolderKey)) {
			File homeDir = user.getHomeDirectory();
			if (homeDir == null)
				return new File(emptyPath);
			else
				return homeDir;
		}

		CacheEntry2 sharedFolder;
		// A shared folder that exists but fails hasAccess is logged and alerted, and does not fall
		// through to another result.
		if ((sharedFolder = AccountManager.getInstance().findSharedFolder(requestedFolder, user)) != null) {
			if (hasAccess(user, requestedFolder) == false) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + user.getName() + StringDecoder.decode("") + requestedFolder);

				if (request != null) {
					AlertManager.getInstance().raiseAlert(request, 2, StringDecoder.decode("") + requestedFolder, user.getName());
				}
				return new File(emptyPath);
			}
			return new File(sharedFolder.getPath()).getAbsoluteFile();
		}
		return new File(emptyPath);
	}

	/**
	 * A router stored in the session takes precedence. Its user name is used when it is set, and
	 * otherwise the plain session attribute is used. Without a router, a missing attribute returns
	 * null before AccountManager is asked. request.getSession() creates a session if none exists.
	 */
	protected CacheFolder findCurrentUser(HttpServletRequest request) {
		PageRouter admin;
		String user;
		if ((admin = (PageRouter) request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
			if ((user = (String) request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
				return null;
			}
		} else {
			if ((user = admin.getUserName()) == null) {
				user = (String) request.getSession().getAttribute(StringDecoder.decode(""));
			}
		}
		return AccountManager.getInstance().findUser(user);
	}

	/**
	 * Returns 0 when the file is missing, when locking is disabled in settings, when there is no
	 * lock entry, or when there is no session user. It returns 1 when the lock owner matches the
	 * current user by case-insensitive name, and 2 when another user holds the lock.
	 */
	@Override
	protected int getFileRank(HttpServletRequest request, File file) {
		if (file.exists()) {
			if (!Settings.getInstance().getBoolean("")) {
				return 0;
			}
			FileLockInfo info;
			if ((info = LockedFileRegistry.getInstance().getEntry(file)) == null) {
				return 0;
			} else {
				CacheFolder user;
				if ((user = findCurrentUser(request)) == null) {
					return 0;
				}
				if (info.getFolderName().equalsIgnoreCase(user.getName())) {
					return 1;
				} else
					return 2;
			}
		} else
			return 0;
	}

	@Override
	public FileOptions refreshTree(HttpServletRequest request, String prefix, String alias, FileOptions fileOptions) throws RetryableException {
		// The base refresh runs first, and its result is returned unchanged after the caches are
		// marked.
		FileOptions ss = super.refreshTree(request, prefix, alias, fileOptions);

		CacheFolder user;
		if ((user = findCurrentUser(request)) != null) {
			// The user and a matching shared folder can both be marked dirty in one call; the two
			// checks are independent.
			if (prefix.startsWith("")) {
				user.markDirty();
			}
		}
		CacheEntry2 sFolder;
		if ((sFolder = findSharedItem(prefix)) != null) {
			sFolder.setDirty(true);
		}
		return ss;
	}

	// Lowers the user's recorded usage by the given amount, never below zero.
	@Override
	protected void reduceUsage(HttpServletRequest request, String prefix, long bytes, int count) {
		CacheFolder user;
		if ((user = findCurrentUser(request)) != null && prefix.startsWith("")) {
			// For example, used space 100 with bytes 150 gives -50, which is stored as 0.
			long remaining = user.getUsedSpace() - bytes;
			user.setUsedSpace(remaining >= 0L ? remaining : 0L);
		}
	}

	/**
	 * Returns null when the resolved file or folder does not exist or when CacheManager has no
	 * sync settings for it. A non-empty targetFile selects that entry inside the folder; otherwise
	 * the folder itself is looked up.
	 */
	@Override
	public SearchOptions buildSearchOptions(HttpServletRequest request, String rootKey, String sFolder, String targetFile, boolean askRelatedFiles) {
		File sourceFile;
		File cache;

		if (targetFile != null && targetFile.length() > 0) {
			sourceFile = new File(getDirectory(request, rootKey, sFolder), targetFile);
			cache = sourceFile;
		} else {
			sourceFile = cache = getDirectory(request, rootKey, sFolder);
		}

		if (!sourceFile.exists())
			return null;

		CacheManager cm = CacheManager.getInstance();
		SyncSettings se = cm.load(storageDir(), cache);
		if (se == null) {
			return null;
		}

		SearchOptions search = new SearchOptions();
		search.setQuery(se.getSourcePath());

		search.setEndTime(se.getStartTime());
		search.setRecursive(true);

		search.setStartTime(se.getEndTime());

		// askRelatedFiles puts the composed description in the folder field instead of the bare
		// target path.
		if (askRelatedFiles) {
			search.setFolder(describeEntry(se));
		} else {
			search.setFolder(se.getTargetPath());
		}

		return search;
	}

	/**
	 * Removes one trailing suffix character from the given path.
	 * 
	 * @param path may be null, which gives an empty string
	 */
	protected String trimSuffix(String path) {

		if (path == null)
			return rootFolderKey;

		// Only the last character is removed, and only once; a path with the suffix repeated keeps
		// all but one copy.
		if (path.endsWith(StringDecoder.decode("")))
			return path.substring(0, path.length() - 1);
		else
			return path;
	}

	/**
	 * Joins the source path, the formatted end time and the target path with fixed text between
	 * them.
	 */
	private String describeEntry(SyncSettings se) {
		String ret = StringDecoder.decode("") + se.getSourcePath() + StringDecoder.decode("") + FileUtils.formatDateTime2(se.getEndTime()) + StringDecoder.decode("");
		ret += se.getTargetPath() + StringDecoder.decode("");
		return ret;
	}

	/**
	 * Without a session user nothing is staged, and the original path comes back so the caller
	 * serves files from it directly.
	 */
	@Override
	public File prepareFiles(HttpServletRequest request, String sFolder, File path, String[] toCopy) {
		CacheFolder user = findCurrentUser(request);
		if (user != null) {
			return stageFiles(request, sFolder, path, toCopy, user.getName());
		}
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		return path;
	}

	/**
	 * With isLock true the registry's unlock is called for the joined file name under the user's
	 * name, and the result only changes the label. With isLock false a lock entry is built and
	 * registered. A missing user returns a state that only has its label set.
	 */
	@Override
	public ToggleState setLockState(HttpServletRequest request, boolean isLock, String folder, String filename, String locked) {
		File file;
		ToggleState lockState = new ToggleState();
		CacheFolder user;
		if ((user = findCurrentUser(request)) == null) {
			lockState.setLabel(StringDecoder.decode(""));
			return lockState;
		}
		if (isLock) {
			boolean result;
			result = LockedFileRegistry.getInstance().unlock(folder, FileLockInfo.joinPath(filename, locked), user.getName());

			lockState.setVisible(true);
			lockState.setSelected(false);

			if (result == true) {
				lockState.setLabel(emptyText);
			} else {

				lockState.setLabel(StringDecoder.decode(""));
			}
			return lockState;
		} else {
			try {
				// The constructor can throw InvalidInputException; its message is appended to the
				// returned label.
				FileLockInfo info = new FileLockInfo(user.getName(), folder, filename, locked);

				// An entry whose file resolves to null is not registered and the control is
				// hidden.
				if ((file = info.getFile()) != null) {
					LockedFileRegistry.getInstance().lock(file, info);

					lockState.setVisible(true);
					lockState.setSelected(true);
					lockState.setLabel(emptyText);
				} else {
					lockState.setVisible(false);
					lockState.setLabel(StringDecoder.decode(""));
				}
			} catch (InvalidInputException ex) {
				lockState.setVisible(false);
				lockState.setLabel(StringDecoder.decode("") + ex.getMessage());
			}
			return lockState;
		}
	}

	@Override
	public String finishUpload(HttpServletRequest request, String prefix, String force, String watchedSubDir) throws RetryableException {
		String finishUpload;
		// Notification and cache marking happen only when the base call returns a non-null result
		// that also passes the prefix test; other results are passed through untouched.
		if ((finishUpload = super.finishUpload(request, prefix, force, watchedSubDir)) != null && (finishUpload.startsWith(emptyPath) == false)) {
			PageRouter router = (PageRouter) request.getSession().getAttribute(StringDecoder.decode(""));
			// The router's user name replaces this default only when a router is present in the
			// session.
			String admin = StringDecoder.decode("");
			if (router != null) {
				admin = router.getUserName();
			}
			// The notified File is built from force and watchedSubDir, not from prefix, and 4 is
			// passed as the action code.
			UploadNotifier.getInstance().notifyFile(request, new File(force, watchedSubDir), 4, admin, 1, this, null);

			CacheFolder user;
			if ((user = findCurrentUser(request)) != null) {
				if (prefix.startsWith("")) {
					user.markDirty();
				}
			}
			CacheEntry2 sFolder;
			if ((sFolder = findSharedItem(prefix)) != null) {
				sFolder.setDirty(true);
			}
		}

		return finishUpload;
	}

	/**
	 * Maps a file to an icon URL. Three extensions are remapped to shared names, a file is looked
	 * up in the install directory's size folder, and a fallback URL is used when it is missing.
	 * Directories and null files get a fixed icon for the requested size.
	 */
	@Override
	public String getIconName(File f, int defaultIconSize) {
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, StringDecoder.decode("") + f.getName());

		if (f != null && f.isDirectory() == false) {
			String ex;
			if (((ex = extension(f)) != null) && ex.equalsIgnoreCase(StringDecoder.decode(""))) {
				ex = StringDecoder.decode("");
			}

			if (ex != null && ex.equalsIgnoreCase(StringDecoder.decode(""))) {
				ex = StringDecoder.decode("");
			}

			if (ex != null && ex.equalsIgnoreCase(StringDecoder.decode(""))) {
				ex = StringDecoder.decode("");
			}

			// A size of 2 selects a different folder and file suffix; every other value uses the
			// default set.
			String sizeFolder = defaultIconSize == 2 ? StringDecoder.decode("") : StringDecoder.decode("");
			String path = new StringBuilder(String.valueOf(ServerConfig.getInstance().getInstallDirectory(true))).append(sizeFolder).toString();

			String suffix = defaultIconSize == 2 ? StringDecoder.decode("") : StringDecoder.decode("");

			String url;

			File iconFile = new File(new StringBuilder(String.valueOf(path)).append(ex.toLowerCase()).append(suffix).toString());

			// The URL is built only from the icon file's name, so the install path never reaches
			// the client.
			if (iconFile.exists()) {
				if (defaultIconSize == 2) {
					url = StringDecoder.decode("") + iconFile.getName();
				} else {
					url = StringDecoder.decode("") + iconFile.getName();
				}
			} else {
				if (defaultIconSize == 2) {
					url = StringDecoder.decode("");
				} else {
					url = StringDecoder.decode("");
				}
			}
			return url;
		} else {
			if (defaultIconSize == 2) {
				return StringDecoder.decode("");
			} else {
				return StringDecoder.decode("");
			}
		}
	}

	@Override
	public String notifyTransfer(HttpServletRequest request, String rootKey, String targetFolder, String operation, String[] toCopy) throws RetryableException {
		String notifyTransfer;
		// The base call returns null on success, and only then are the files reported; any other
		// result is returned unchanged.
		if ((notifyTransfer = super.notifyTransfer(request, rootKey, targetFolder, operation, toCopy)) == null) {
			PageRouter router = (PageRouter) request.getSession().getAttribute(StringDecoder.decode(""));
			String admin = StringDecoder.decode("");
			if (router != null) {
				admin = router.getUserName();
			}
			File subDir = getDirectory(request, rootKey, targetFolder);
			List l = new ArrayList();
			// Each requested name is resolved under the target folder, so the notifier gets full
			// Files rather than bare names.
			for (int i = 0; i < toCopy.length; i++) {
				l.add(new File(subDir, toCopy[i]));
			}
			// Action 3 is the default, and it becomes 1 when the operation starts with the coded
			// prefix.
			int action = 3;
			if (operation.startsWith("")) {
				action = 1;
			}

			UploadNotifier.getInstance().notifyFiles(request, l, action, admin, 1, this, null);
		}

		return notifyTransfer;
	}

	@Override
	public File getDirectory(HttpServletRequest request, String rootKey, String arg) {

		// Arguments that already start with either recognised prefix are passed through; any other
		// value gets emptyText prepended before the base class resolves it.
		if (arg != null && (arg.startsWith("") || arg.startsWith(StringDecoder.decode("")))) {
			return super.getDirectory(request, rootKey, arg);
		} else {
			return super.getDirectory(request, rootKey, emptyText + arg);
		}
	}

	/**
	 * Falls back to a coded name when the session has no user, so callers receive a string even
	 * then.
	 */
	@Override
	public String getUserName(HttpServletRequest request) {
		CacheFolder user;
		if ((user = findCurrentUser(request)) != null) {
			return user.getName();
		} else
			return StringDecoder.decode("");
	}

	public File stageFiles(HttpServletRequest request, String sFolder, File path, String[] toCopy, String userName) {
		AccountManager manager = AccountManager.getInstance();

		// see if this shared folder is accessible by the user logged into the
		// session
		if (manager.canAccess(sFolder, userName) == false) {
			return path;
		}

		String sessionID = request.getSession().getId();
		// Each download has a unique directory with time
		File midFolder = new File(tempRoot, sessionID + "" + System.currentTimeMillis());

		// A failed mkdirs is only logged, and staging still goes on into that path.
		if (midFolder.mkdirs() == false) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + midFolder);
		}
		String encryptKey = LicenseStore.getInstance().getEncryptionKey();

		for (int i = 0; i < toCopy.length; i++) {

			File targetFile = new File(path, toCopy[i]);
			// Names such as ../other resolve outside path and are skipped one by one instead of
			// aborting the batch.
			if (isWithinFolder(path, targetFile) == false) {
				LoggingFW.log(30000, this, "Skipping entry outside of folder: " + toCopy[i]);
				continue;
			}
			if (targetFile.isFile()) {
				boolean hasErrors;
				// The first file error returns the original path; files already copied into
				// midFolder stay there.
				if ((hasErrors = stageFile(midFolder, encryptKey, targetFile)) == true) {
					// There were errors in the file, return the original path.
					return path;
				}
			} else if (targetFile.isDirectory()) {
				// Errors inside a directory are not reported back, so a partly staged directory
				// still returns midFolder.
				stageDirectory(midFolder, encryptKey, targetFile);
			}
		}

		return midFolder;
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before comparing. Adding the
	 * separator stops /data/a from accepting /data/ab. Any IOException counts as outside.
	 */
	private boolean isWithinFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return true if staging the file reported an error
	 */
	private boolean stageFile(File tmpDir, String encryptKey, File targetFile) {
		boolean hasErrors = false;

		FileEncryptor en = new FileEncryptor(null);
		long length;
		// The original-length probe is keyed by the hash of the encryption key. Each of the four
		// negative codes is logged and flagged, but the transform below still runs.
		if ((length = en.getOriginalLength(targetFile, encryptKey.hashCode())) == -1) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasErrors = true;
		}
		if (length == -2) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasErrors = true;
		}
		if (length == -3) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasErrors = true;
		}
		if (length == -4) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			hasErrors = true;
		}
		// From here tmpDir names the output file, which keeps the source file's name inside the
		// staging folder.
		tmpDir = new File(tmpDir, targetFile.getName());
		try {
			en.transformFile(targetFile, tmpDir, encryptKey, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + targetFile);
			hasErrors = true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + targetFile);
			hasErrors = true;
		}
		return hasErrors;
	}

	private void stageDirectory(File tmpDir, String encryptKey, File targetFile) {
		File[] files;
		// A null listing, as for a non-directory or an I/O error, stages nothing.
		if ((files = targetFile.listFiles()) == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// The mirrored folder is created inside the loop, so an empty source directory
			// produces no folder. For example, a/b/c.txt ends up as tmp/a/b/c.txt.
			File mid = new File(tmpDir, targetFile.getName());
			mid.mkdirs();
			if (files[i].isFile()) {
				// Per-file error results are ignored here.
				stageFile(mid, encryptKey, files[i]);
			} else if (files[i].isDirectory()) {
				stageDirectory(mid, encryptKey, files[i]);
			}
		}
	}

	@Override
	public boolean isSafePath(HttpServletRequest request, String targetFolder) {

		// The base verdict is returned unchanged; a refusal adds an alert at level 2 only when a
		// session user is known.
		boolean valid = super.isSafePath(request, targetFolder);
		if (valid == false) {
			CacheFolder user;
			if ((user = findCurrentUser(request)) != null) {
				String userName = user.getName();

				AlertManager.getInstance().raiseAlert(request, 2, StringDecoder.decode("") + targetFolder, userName);
			}
		}
		return valid;
	}

	@Override
	public String describeFile(HttpServletRequest request, String entry) throws RetryableException {
		// A null entry gets a fixed text. Entries matching the prefix describe the session user;
		// all others describe the shared folder found by findSharedItem, or fall back to a fixed
		// text.
		if (entry == null) {
			return StringDecoder.decode("");
		}

		if (entry.startsWith("")) {
			CacheFolder user;
			if ((user = findCurrentUser(request)) == null) {
				return StringDecoder.decode("");
			}
			return user.describe(true);
		} else {
			CacheEntry2 sFolder;
			if ((sFolder = findSharedItem(entry)) == null) {
				return StringDecoder.decode("");
			}
			return sFolder.describe(true);
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure writes a description into record and
	 * returns a message. Only when every check passes does AccessRouter receive the resolved base
	 * directory. Both public entry points use this method with different result handling.
	 */
	public String runTransfer(HttpServletRequest request, String syncProfilesCache, String sourceFolder, String[] targetFolders, boolean deleteExtra, int scanInterval, boolean allDepths,
			String singlePath, String excludedDirectortyList, String includedFileList, String excludedFileList, String windowsSubfolder, String unixSubfolder, boolean scheduleEnabled,
			RecordInfo record) {
		// Every target folder must be safe, and the first unsafe one aborts with the source,
		// client address and user name logged.
		if (targetFolders != null) {
			if (targetFolders.length > 0) {
				for (int i = 0; i < targetFolders.length; i++) {
					if ((isSafePath(request, targetFolders[i])) == false) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + sourceFolder + StringDecoder.decode("") + ClientAddress.getClientAddress(request) + StringDecoder.decode("")
								+ getUserName(request));

						record.setDescription(StringDecoder.decode(""));
						return StringDecoder.decode("");
					}
				}

			}
		}

		// Requests with deleteExtra set are refused when a coded system property matches a coded
		// value.
		if (deleteExtra == true) {
			if ((System.getProperty("", "")).equals(StringDecoder.decode(""))) {
				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}
		// Both lists are checked with MailUtil.isValidEmail when non-empty; note that the first
		// uses a trimmed length check and the second an untrimmed one.
		if (excludedDirectortyList != null && excludedDirectortyList.trim().length() > 0) {
			if (MailUtil.isValidEmail(excludedDirectortyList) == false) {
				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}
		if (includedFileList != null && includedFileList.length() > 0) {
			if (MailUtil.isValidEmail(includedFileList) == false) {
				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}

		// Without deleteExtra at least one target folder is required, and a null array counts as
		// none.
		if (deleteExtra == false) {
			if ((targetFolders == null) || (targetFolders.length == 0)) {
				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}

		// ///////////////////////////////////////////////////////
		// Master folder check
		// ///////////////////////////////////////////////////////
		if (sourceFolder != null && sourceFolder.length() > 0) {
			if (sourceFolder.startsWith("") == false) {

				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}
		}

		// ///////////////////////////////////////////////////////
		// Safe path
		// ///////////////////////////////////////////////////////

		if (sourceFolder != null && sourceFolder.length() > 0) {
			if ((isSafePath(request, sourceFolder)) == false) {

				LoggingFW.log(30000, this, StringDecoder.decode("") + sourceFolder + StringDecoder.decode("") + ClientAddress.getClientAddress(request) + StringDecoder.decode("")
						+ getUserName(request));

				record.setDescription(StringDecoder.decode(""));
				return StringDecoder.decode("");
			}

		}
		// ///////////////////////////////////////////////////////
		// Base folder
		// ///////////////////////////////////////////////////////

		File baseFolder = getBaseDirectory(request, syncProfilesCache);
		String baseDir = baseFolder.getAbsolutePath();

		// getPath is tested because the absolute form of an empty path is the working directory,
		// which is never empty.
		if (baseFolder.getPath().length() == 0 || baseDir.indexOf("") >= 0) {	// an empty base is a folder that did not resolve
			LoggingFW.log(30000, this, StringDecoder.decode("") + syncProfilesCache + StringDecoder.decode("") + ClientAddress.getClientAddress(request) + StringDecoder.decode("") + getUserName(request));

			record.setDescription(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		// ///////////////////////////////////////////////////////
		// The requested folder
		// ///////////////////////////////////////////////////////
		baseDir = new StringBuilder(String.valueOf(baseDir)).append(sourceFolder).toString();
		File file = new File(baseDir);
		if (!file.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + baseDir + StringDecoder.decode("") + ClientAddress.getClientAddress(request) + StringDecoder.decode("") + getUserName(request));

			record.setDescription(StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		return AccessRouter.getInstance().transfer(request, syncProfilesCache, baseDir, targetFolders, deleteExtra, scanInterval, allDepths, singlePath, excludedDirectortyList, includedFileList,
				excludedFileList, windowsSubfolder, unixSubfolder, scheduleEnabled, record);
	}

	@Override
	public RecordInfo createTransferInfo(HttpServletRequest request, String syncProfilesCache, String sourceFolder, String[] targetFolders, boolean deleteExtra, int scanInterval, boolean allDepths,
			String singlePath, String excludedDirectortyList, String includedFileList, String excludedFileList, String windowsSubfolder, String unixSubfolder, boolean scheduleEnabled) {

		// Callers of this entry point read the outcome from record's description; the string that
		// runTransfer returns is discarded.
		RecordInfo record = new RecordInfo();
		this.runTransfer(request, syncProfilesCache, sourceFolder, targetFolders, deleteExtra, scanInterval, allDepths, singlePath, excludedDirectortyList, includedFileList, excludedFileList,
				windowsSubfolder, unixSubfolder, scheduleEnabled, record);
		return record;
	}

	@Override
	public String startTransfer(HttpServletRequest request, String syncProfilesCache, String sourceFolder, String[] targetFolders, boolean deleteExtra, int scanInterval, boolean allDepths,
			String singlePath, String excludedDirectortyList, String includedFileList, String excludedFileList, String windowsSubfolder, String unixSubfolder, boolean scheduleEnabled) {

		// The string result is returned, and the fresh RecordInfo is dropped after the call.
		return this.runTransfer(request, syncProfilesCache, sourceFolder, targetFolders, deleteExtra, scanInterval, allDepths, singlePath, excludedDirectortyList, includedFileList, excludedFileList,
				windowsSubfolder, unixSubfolder, scheduleEnabled, new RecordInfo());
	}

	/**
	 * A null user is refused. The trimmed root key is always allowed. A matching own folder
	 * decides by its own flag, before shared folders are considered. A shared folder is allowed
	 * only when the coded setting is enabled.
	 */
	@Override
	public boolean isAllowed(HttpServletRequest req, String key) {
		CacheFolder user;
		if ((user = findCurrentUser(req)) == null)
			return false;

		key = trimSuffix(key);
		if (key.equals(""))
			return true;

		List folders = user.getFolders();
		for (int i = 0; i < folders.size(); i++) {
			if (((CacheEntry) folders.get(i)).getName().equals(key)) {
				return ((CacheEntry) folders.get(i)).isAllowed();
			}
		}
		if (Settings.getInstance().getBoolean("") == true) {
			if (AccountManager.getInstance().isSharedFolder(key) == true) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isRestricted(HttpServletRequest request, String sFolderName) {

		// A read-only shared folder is restricted for everyone, checked before any user lookup.
		CacheEntry2 entry;
		if ((entry = AccountManager.getInstance().findSharedFolderForRequest(sFolderName, request)) != null) {
			if (entry.isReadOnly() == true) {
				return true;
			}
		}

		CacheFolder user;
		if ((user = findCurrentUser(request)) != null) {
			// The user's own read-only flag applies only to the two root forms; other names that
			// are not read-only shared folders are not restricted.
			if (sFolderName.equals("") || sFolderName.equals(StringDecoder.decode(""))) {

				return user.isReadOnly();
			}
		}

		return false;
	}

	@Override
	public File getBaseDirectory(HttpServletRequest request, String rootKey) {
		// The last character is dropped before resolving, for example "abc" becomes "ab"; an empty
		// or null key throws.
		rootKey = rootKey.substring(0, rootKey.length() - 1);
		return resolveFolder(request, rootKey, this.findCurrentUser(request));
	}

	/**
	 * Own folders match by name but shared folders match by id, so a shared folder whose id
	 * differs from the requested key fails this check.
	 */
	private boolean hasAccess(CacheFolder user, String requestedFolder) {
		if (requestedFolder.equals(rootFolderKey)) {
			return true;
		}

		List folders = user.getFolders();
		for (int i = 0; i < folders.size(); i++) {
			if (((CacheEntry) folders.get(i)).getName().equals(requestedFolder)) {
				return true;
			}
		}
		List sharedFolders = AccountManager.getInstance().getSharedFolders();
		for (int i = 0; i < sharedFolders.size(); i++) {
			if (((CacheEntry2) sharedFolders.get(i)).getId().equals(requestedFolder)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Strips at most one trailing suffix character before the lookup, and returns null for a null
	 * entry.
	 */
	private CacheEntry2 findSharedItem(String entry) {
		if (entry == null) {
			return null;
		}

		if (entry.endsWith(StringDecoder.decode(""))) {

			entry = entry.substring(0, entry.length() - 1);

		}
		return AccountManager.getInstance().getSharedFolder(entry);
	}

	@Override
	public boolean hasPermission(HttpServletRequest request, String targetFolder, int uploadSettings) {

		// The two root forms are permitted without consulting the base class check or the
		// permission argument.
		if (targetFolder.equals(StringDecoder.decode("")) || targetFolder.equals("")) {
			return true;
		} else {
			return super.hasPermission(request, targetFolder, uploadSettings);
		}
	}

	@Override
	protected FileTally moveToRecycleBin(HttpServletRequest request, String prefix, File recyclePath) {

		String user;
		if ((user = getUserName(request)) == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + recyclePath);
			return new FileTally(0, 0L);
		}

		// Directories and files go through different RecycleBin calls; any other path, such as a
		// missing one, is logged and reported as zero files and zero bytes.
		if (recyclePath.isDirectory()) {
			return RecycleBin.getInstance().recycle(user, prefix, recyclePath, true);
		} else if (recyclePath.isFile()) {
			return RecycleBin.getInstance().recycleInternal(user, prefix, recyclePath, true);
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + recyclePath + StringDecoder.decode(""));
			return new FileTally(0, 0L);
		}
	}

	/**
	 * A resolvable user passes at once. Otherwise a router with a user name and a non-zero login
	 * state passes. A missing router or an expired login throws RetryableException with its flag
	 * set to true.
	 */
	@Override
	protected void checkSession(HttpServletRequest request) throws RetryableException {

		CacheFolder user;
		if ((user = findCurrentUser(request)) != null) {
			return;
		}

		PageRouter admin;
		if ((admin = (PageRouter) request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
			// The session is not available.
			throw new RetryableException(StringDecoder.decode(""), true);
		} else {
			if (admin.getUserName() == null || admin.getLoginState() == 0) {
				// log in is expired
				throw new RetryableException(StringDecoder.decode(""), true);
			} else {
				return;
			}
		}
	}

	@Override
	protected void auditDeletes(HttpServletRequest request, String prefix, String force, String[] removeFolders) {
		// An empty list writes neither the summary log nor any audit entry.
		if (removeFolders.length == 0)
			return;
		String msg = StringDecoder.decode("") + force;
		LoggingFW.log(20000, this, msg);

		// The folder is resolved once, and each removed name is then audited as a separate entry
		// with action code 11.
		File f = getDirectory(request, prefix, force);
		for (int i = 0; i < removeFolders.length; i++) {
			AuditLogger al = AuditLogger.getInstance();
			al.log(request, 11, StringDecoder.decode("") + f.getAbsolutePath() + FileUtils.DEFAULT_VALUE + removeFolders[i]);
		}
	}

	/**
	 * Shares tempRoot with stageFiles, so staged downloads and the base class's temporary files
	 * live under one root.
	 */
	@Override
	protected File getTempDirectory() {
		File temp = new File(tempRoot);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		return temp;
	}

}
