/*
 * FileManager serves file-manager requests against the local file system. Most request methods
 * first check their path arguments with isSafePath and a permission flag with hasPermission, which
 * looks the mount name up in the fixed table from getRecentFiles. They then resolve paths through
 * getFile and getBaseDirectory, do the work, and write an AuditLogger entry. Copying takes two
 * requests: copyFiles stores the selected files as a LogManager2 in the session, and
 * updateSettings later hands that selection to moveItems for a target folder. Listings go through
 * getVersions, findFiles and buildEntries, which turn Files into sorted FolderItem arrays and
 * share state through the session keys. Protected hooks with default behaviour let sub-classes
 * change access, filtering, ranking and archiving.
 */
package com.velronia.ajaxfe.filemanager;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.client.ChoiceItem;
import com.velronia.ajaxfe.client.FileEntry;
import com.velronia.ajaxfe.client.FileListing;
import com.velronia.ajaxfe.client.FileOptions;
import com.velronia.ajaxfe.client.FilterSettings;
import com.velronia.ajaxfe.client.FolderItem;
import com.velronia.ajaxfe.client.ItemGroup;
import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.client.SearchOptions;
import com.velronia.ajaxfe.client.ServerInfo2;
import com.velronia.ajaxfe.client.StatusCodes;
import com.velronia.ajaxfe.client.ToggleState;
import com.velronia.ajaxfe.client.UploadSettings;
import com.velronia.ajaxfe.client.UploadTask;
import com.velronia.ajaxfe.service.AjaxService;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.common.session.SessionRegistry;
import com.velronia.common.session.ShareSession;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.CacheEntry;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.LineParser;
import com.velronia.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Implements the AjaxFE service for managing files in the local file system. Mount names are mapped to root folders
 * by {@link #getBaseDirectory(HttpServletRequest, String)}.
 */
public class FileManager implements AjaxService {

	public static final String SEPARATOR_NAME = "";
	
	/**
	 * Session attribute key. copyFiles stores a LogManager2 under it and updateSettings casts it
	 * back to LogManager2. getVersions stores the mount name String under the same key, so
	 * whichever method ran last decides what the key holds.
	 */
	public final static String CONTEXT_KEY = "";

	/**
	 * Returned unchanged by getMessage.
	 */
	public static final String EMPTY_MESSAGE = "";
	public static final String FOLDER_PREFIX = "";

	/**
	 * In zipFiles, a zip name with this prefix marks a local archive: the prefix is stripped, the
	 * archive goes to the temp directory, and the flag 64 check is skipped. listSessionFiles also
	 * strips it from folder paths.
	 */
	private final static String ARCHIVE_PREFIX = "";
	private final static String TEMP_PREFIX = "";
	/**
	 * Placed between the HTTP session id and the zip name to form the file name of a local archive
	 * in the temp directory.
	 */
	protected static final String ARCHIVE_SUFFIX = "";
	private final static String UPLOAD_KEY = "";
	protected static final String BASE_PATH_PREFIX = "";
	/**
	 * Session attribute key. findFiles stores its List of matched Files here, and listSessionFiles
	 * and prepareUpload read it back as a List. getVersions writes the listed folder's absolute
	 * path String under it. listSessionFiles also uses its length to cut a prefix off a folder
	 * path.
	 */
	public static final String SESSION_ENTRIES_KEY = "";

	/**
	 * Places each file from data into targetFolder, guided by the per-item StatusCodes in options,
	 * which it finds by file name. A free destination is copied at once. An existing one either
	 * raises a confirmation status, is replaced, or is skipped, depending on the overall status
	 * and the item's state. Each successful copy sets the item state to 4.
	 */
	protected void moveItems(final FileOptions options, final LogManager2 data, final File targetFolder) {
		final List list = data.getFiles();
		// Read once before the loop, so a status changed inside the loop (for example to 2) does
		// not change which branch later items take.
		final int status = options.getStatus();
		StatusCodes sc;

		for (int k=0; k<list.size(); k++) {
			// The destination keeps the source's simple name, e.g. /a/b/report.txt into /t gives
			// /t, the separator, then report.txt.
			final File destinationFile = new File(targetFolder.getAbsolutePath() + FileUtils.SEPARATOR + ((File)list.get(k)).getName());
			// A file with no matching StatusCodes stops the whole loop with status 3. Items
			// handled earlier stay copied, and later ones are not touched.
			if ((sc=options.findStatus(((File)list.get(k)).getName())) == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				options.setMessage(StringDecoder.decode(""));
				options.setStatus(3);
				break;
			}

			// If destination file does not exist
			if (!destinationFile.exists()) {
				try {
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					// Directories are copied recursively through FileUtils.copy with its boolean
					// argument set; plain files go through copyFile.
					if (((File)list.get(k)).isDirectory()) {
						FileUtils.copy((File)list.get(k), destinationFile, null, true);
						sc.setState(4);

					} else {
						FileUtils.copyFile((File)list.get(k), destinationFile);
						sc.setState(4);
					}
					LoggingFW.log(10000, "", StringDecoder.decode("")+((File)list.get(k)).getAbsolutePath()+StringDecoder.decode("")+destinationFile.getAbsolutePath());
					if (!data.isMove()) {
						((File)list.get(k)).delete();
					}
				} catch (IOException e1) {
					// An IOException only records its message. The item state stays unchanged and
					// the loop moves on to the next item.
					options.setMessage(e1.getMessage());
				}

			} else if (destinationFile.exists() && status == 0) {
				// If confirm
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				// While the overall status is 0, an existing destination is never touched and the
				// status becomes 2. Later items whose destination is free are still copied in this
				// pass.
				options.setStatus(2);

			} else if (destinationFile.exists() && sc.getState() == 2) {
				// If destination exists and this item needs to be over-written
				try {
					LoggingFW.log(10000, "", StringDecoder.decode(""));
					// When source and destination are the same File, i.e. the target folder is the
					// source's own folder, the copy goes to a name from uniqueFile instead.
					if (!destinationFile.equals(((File)list.get(k)))) {
						if (((File)list.get(k)).isDirectory()) {
							if (destinationFile.exists()) {
								// The old tree is removed first so that the copied directory does
								// not merge with earlier content.
								FileUtils2.deleteRecursively(destinationFile);
							}
							FileUtils.copy((File)list.get(k), destinationFile, null, true);
							sc.setState(4);
						} else {
							if (destinationFile.exists()) {
								destinationFile.delete();
							}
							FileUtils.copyFile((File)list.get(k), destinationFile);
							sc.setState(4);
						}
					} else {
						// uniqueFile returns a sibling File with a prefixed name when the prefixed
						// candidate does not exist yet.
						final File newDestination = uniqueFile(destinationFile);
						if (((File)list.get(k)).isDirectory()) {
							if (newDestination.exists()) {
								FileUtils2.deleteRecursively(newDestination);
							}
							FileUtils.copy((File)list.get(k), newDestination, null, true);
							sc.setState(4);
						} else {
							if (newDestination.exists()) {
								newDestination.delete();
							}
							FileUtils.copyFile((File)list.get(k), newDestination);
							sc.setState(4);
						}
					}
					if (!data.isMove()) {
						((File)list.get(k)).delete();
					}
				} catch (IOException e1) {
					options.setMessage(e1.getMessage());
				}
				// Set after every overwrite attempt, including one that ended in the IOException
				// branch.
				options.setStatus(1);
			} else if (destinationFile.exists() && sc.getState() == 3) {
				// If destination exists and this item needs to be skipped
				LoggingFW.log(10000, "", StringDecoder.decode(""));
			} else if (sc.getState() == 0) {
				LoggingFW.log(40000, "", StringDecoder.decode(""));
			}

		}
		// Becomes 1 at the end only if no item raised the status and options reports no errors. A
		// status already set to 2 or 3 is kept for the client.
		if (options.getStatus() == 0 && options.getErrors().isEmpty()) {
			options.setStatus(1);
		}

	}

	/**
	 * Empty hook. moveFiles calls it once with the total bytes and item count it removed.
	 */
	protected void recordProgress(final HttpServletRequest req, final String mountPath, final long size, final int count) {

	}

	/**
	 * Deletes the files of the specified folder that match a wildcard filter.
	 * @param folder The folder from which to delete
	 */
	protected void deleteTempFiles(final File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		
		// Wildcard matching lets the single include pattern select temp files by name. Only direct
		// children of folder are tested.
		final PatternFileFilter filter = new PatternFileFilter();
		filter.setWildcardMatching(true);
		filter.addInclude(StringDecoder.decode(""));
		final File[] list = folder.listFiles(filter);
		// listFiles returns null when folder is not a directory or cannot be read, so both cases
		// end quietly.
		if (list == null || list.length == 0) {
			return;
		}

		for (int k=0; k<list.length; k++) {
			// A failed delete is ignored and the loop goes on.
			list[k].delete();
		}
	}

	/**
	 * Deletes nothing and returns a fixed message; removal of entries is done by moveFiles.
	 */
	@Override
	public String deleteFiles(final HttpServletRequest req, final String sessionId, final String mountPath, final String[] fileList) throws RetryableException {
		return StringDecoder.decode("");
	}

	/**
	 * Records the selection for a later paste. It checks permission flag 16 on the mount and the
	 * safety of every path, then resolves each name under the folder. Existing files go into a
	 * LogManager2 stored in the session under CONTEXT_KEY; missing names are collected into an
	 * error string. A failed check returns an empty string.
	 */
	@Override
	public String copyFiles(final boolean move, final HttpServletRequest req, String sessionId, final String mountPath, final String[] fileList) throws RetryableException {
		checkRequest(req);
		if (!hasPermission(req, sessionId, 16)) {
			return "";
		}
		if (!isSafePath(req, mountPath)) {
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			return "";
		}
		if (fileList != null) {
			for (int k=0; fileList != null && fileList.length>0 && k<fileList.length; k++) {
				// One unsafe name rejects the whole request before anything is stored.
				if (!isSafePath(req, fileList[k])) {
					return "";
				}
			}
		}
		if (fileList == null || fileList.length == 0) {
			return StringDecoder.decode("");
		}
		final StringBuffer errors = new StringBuffer();
		// From here on sessionId holds the folder's absolute path. The trailing separator added
		// below lets names be joined by plain concatenation, e.g. /data/docs then / then a.txt.
		sessionId = getFile(req, sessionId, mountPath).getAbsolutePath();
		final LogManager2 propsSession = new LogManager2(move);
		if (!sessionId.endsWith(FileUtils.SEPARATOR)) {
			sessionId += FileUtils.SEPARATOR;
		}
		
		File f;
		for (int k=0; k<fileList.length; k++) {
			f = new File(sessionId + fileList[k]);
			if (f.exists()) {
				propsSession.addFile(f);
			} else {
				errors.append(fileList[k]).append(StringDecoder.decode(""));
			}
		}
		
		// The session entry is replaced only when at least one file exists, so a request naming
		// only missing files leaves an earlier selection in place.
		if (propsSession.getFiles().size() > 0) {
			req.getSession().setAttribute(CONTEXT_KEY, propsSession);
		}
		// Missing names take precedence: the error list is returned even when other files were
		// stored for pasting.
		if (errors.length() > 0) {
			AuditLogger.getInstance().log(req, 14, errors.toString());
			return errors.toString();
		} else if (fileList.length == 1) {
			// Only record the selected file
			return StringDecoder.decode("");
		} else {
			if (move){
				AuditLogger.getInstance().log(req, 6, propsSession.toString());
			} else {
				AuditLogger.getInstance().log(req, 8, propsSession.toString()); 
			}
			// For several files the count leads the message, e.g. three names give 3 followed by
			// the fixed text.
			return fileList.length + StringDecoder.decode("");
		}
	}

	/**
	 * Creates one StatusCodes per file, in list order, with the file's name as its message.
	 * moveItems later finds each entry by that name through findStatus.
	 */
	protected void setFileEntries(final FileOptions options, final List<File> files) {
		final StatusCodes[] statuses = new StatusCodes[files.size()];
		for (int k=0; k<files.size(); k++) {
			final StatusCodes sc = new StatusCodes();
			sc.setMessage(files.get(k).getName());
			statuses[k] = sc;
		}
		options.setStatuses(statuses);
	}

	/**
	 * Hook for preparing the request in sub-classes
	 * @param req
	 * @throws RetryableException
	 */
	protected void checkRequest(final HttpServletRequest req) throws RetryableException {
		
	}

	/**
	 * Answers only when sharedFileData equals one fixed value, ignoring case; anything else,
	 * including null, gives null. The recursive SearchOptions get a start time of now and an end
	 * time 24*60*60*1000 = 86,400,000 ms earlier.
	 */
	@Override
	public SearchOptions getShareLink(final HttpServletRequest req, final String sessionId, final String mountPath, final String sharedFileData, final boolean canEditShares) {
		if (sharedFileData==null || !sharedFileData.equalsIgnoreCase(StringDecoder.decode(""))) {
			return null;
		}
		final SearchOptions options = new SearchOptions();
		options.setFolder(StringDecoder.decode(""));
		options.setQuery(StringDecoder.decode(""));
		options.setEndTime(System.currentTimeMillis() - 24*60*60*1000);
		options.setRecursive(true);
		options.setStartTime(System.currentTimeMillis());
		return options;
	}

	/**
	 * If the specified file doesn't exist, this method just returns back the specified File. Otherwise it returns a file
	 * in the same folder with a prefixed name, or null if that one exists as well.
	 * @param file The file to check
	 * @return A file that doesn't exist, or null.
	 */
	protected File uniqueFile(final File file) {
		if (!file.exists()) {
			return file;
		}
		final File target = new File(file.getParent(), file.getName());
		int counter = 0;
		while (true) {
			final File f = new File(file.getParent(), StringDecoder.decode("")+file.getName());
			if (!f.exists()) {
				return f;
			}
			counter++;
			// The candidate is checked at most 100 times before null is returned.
			if (counter >= 100) {
				break;
			}
				
		}
		return null;
	}

	/**
	 * Supplies the fixed access table that hasPermission searches: three AccessFlags, each pairing
	 * a name with the integer flags 3, 2 and 1. checkRequest runs first, so an override of it can
	 * reject the lookup with RetryableException.
	 */
	@Override
	public AccessFlags[] getRecentFiles(final HttpServletRequest req) throws RetryableException {
		checkRequest(req);
		final AccessFlags[] options = new AccessFlags[3];
		options[0] = new AccessFlags(StringDecoder.decode(""), StringDecoder.decode(""), 3); 
		options[1] = new AccessFlags("", StringDecoder.decode(""), 2);
		options[2] = new AccessFlags(StringDecoder.decode(""), StringDecoder.decode(""), 1);
		return options;
	}

	/**
	 * Removes each named entry of the mount folder through removeFileTree, after a permission flag
	 * 4 check and path checks. The bytes and entry counts are summed for recordProgress. Returns
	 * null when nothing failed and a message otherwise.
	 */
	@Override
	public String moveFiles(final HttpServletRequest req, final String sessionId, final String mountPath, final String[] fileList) throws RetryableException {
		checkRequest(req);
		if (!hasPermission(req, sessionId, 4)) {
			return "";
		}
		if (!isSafePath(req, mountPath)) {
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			return "";
		}
		if (fileList != null) {
			for (int k=0; fileList != null && fileList.length>0 && k<fileList.length; k++) {
				if (!isSafePath(req, fileList[k])) {
					return "";
				}
			}
		}
		if (fileList==null || fileList.length == 0) {
			return StringDecoder.decode("");
		}
		File file;
		long bytes = 0;
		int count = 0;
		int failed = 0;
		CacheEntry stats;
		for (int k=0; k<fileList.length; k++) {
			// Each name is resolved against the folder from getFile with the File(parent, child)
			// constructor, so no leading separator is needed.
			file = new File(getFile(req, sessionId, mountPath), fileList[k]);
			LoggingFW.log(10000, "", StringDecoder.decode("")+file.getAbsolutePath());
			if (file.isDirectory()) {
				// For a directory, the CacheEntry from removeFileTree supplies both the byte total
				// and the number of entries removed. A null result counts as one failure.
				stats = removeFileTree(req, sessionId, file);
				if (stats == null) {
					failed++;
				} else {
					bytes += stats.getSize();
					count += stats.getCount();
				}
			} else { // Check if file
				// A plain file counts as one removed item only when removeFileTree reports a count
				// above zero. That count is cleared when delete() fails.
				stats = removeFileTree(req, sessionId, file);
				if (stats != null && stats.getCount() > 0) {
					count++;
					bytes += stats.getSize();
				} else {
					failed++;
				}
			}
		}
		recordProgress(req, sessionId, bytes, count);
		String msg = StringDecoder.decode("");

		// One failure gives a single-failure text. Several, e.g. 2 of 5, put the failed count and
		// fileList.length into the message. With none, the joined names are audited and null is
		// returned.
		if (failed == 1) {
			msg = StringDecoder.decode("")+msg;
		} else if (failed > 1) {
			msg =StringDecoder.decode("") + failed + StringDecoder.decode("") + 
					fileList.length + StringDecoder.decode("") + msg;
		} else { // No items failed
			msg = FileUtils.join(fileList, StringDecoder.decode(""));
			AuditLogger.getInstance().log(req, 4, FileUtils.join(fileList, StringDecoder.decode("")));
			return null;
		}
		return msg;
	}

	/**
	 * Determines if the specified mount path has the specified permission flag. See
	 * {@link #getRecentFiles(HttpServletRequest)} for the mount paths that flags are attached to.
	 * @param req
	 * @param mountPath
	 * @param flag
	 * @return
	 */
	protected boolean hasPermission(final HttpServletRequest req, final String mountPath, final int flag) {
		String path = mountPath;
		if (path == null) {
			return false;
		}
		// One trailing character matching the fixed suffix is dropped, so a mount name written
		// with or without it matches the same table entry.
		if (path.endsWith(StringDecoder.decode(""))) {
			path = path.substring(0, path.length()-1);
		}
		try {
			final AccessFlags[] ents = getRecentFiles(req);
			if (ents == null) {
				return false;
			}
			for (int k=0; k<ents.length; k++) {
				// The first entry with an exactly equal name decides. An unknown name, a null
				// table or a RetryableException all mean no permission.
				if (ents[k].getName().equals(path)) {
					return ents[k].hasFlag(flag);
				}
			}
		} catch (RetryableException e) {
			// Ignore
		}
		return false;
	}

	/**
	 * Returns the lower-cased text after the last dot, e.g. Photo.JPG gives jpg and archive.tar.gz
	 * gives gz. A name without a dot, or ending in a dot, gives an empty string.
	 */
	protected String getExtension(final File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return "";
		}
		return name.substring(dot+1).toLowerCase();
	}

	/**
	 * Lists one folder for the client. Root paths are served from the session by listSessionFiles.
	 * Otherwise the folder is resolved, optionally filtered by createFilter, and each child
	 * becomes a FolderItem; directories are left out when isAccessAllowed is false. Returns null
	 * for an invalid path, a missing folder, a non-directory or a failed listing.
	 */
	@Override
	public FolderItem[] getVersions(final HttpServletRequest req, final String sessionId, final String mountPath, final String filter) throws RetryableException {
		checkRequest(req);
		if (!FileUtils.isValidPath(mountPath)) {
			return null;
		}
		if (isRootPath(sessionId, mountPath)) {
			return listSessionFiles(req, sessionId, mountPath, filter);
		}
		final long start = System.currentTimeMillis();
		final File folder = getFile(req, sessionId, mountPath);
		if (!FileUtils.isValidPath(folder.getPath())) {
			return null;
		}
		// The rank comes from a request attribute parsed as an int, with 0 passed as the default;
		// it is only handed on to getIconName.
		final int specificRank = req.getAttribute(StringDecoder.decode("")) == null? 0 : FileUtils.parseInt((String)req.getAttribute(StringDecoder.decode("")), 0);
		File[] listing;
		File[] files;
		if (!folder.exists() || !folder.isDirectory()) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+mountPath);
			final long end = System.currentTimeMillis();
			LoggingFW.log(10000, "", StringDecoder.decode("")+FileUtils.formatDuration(end-start)+StringDecoder.decode(""));
			return null;
		} 
		LoggingFW.log(10000, "", StringDecoder.decode("")+folder.getAbsolutePath());
		final FilenameFilter filterMatch = createFilter(req, sessionId, mountPath, folder, filter);
		if (filterMatch != null){
			files = folder.listFiles(filterMatch);
			listing = files;
		} else { 
			files = folder.listFiles();
			listing = files;
		}
		if (files == null) {
			return null;
		}
		final List list = new ArrayList(files.length);
		// Adds a directory entry for mountPath itself, unless addEntry skips it for an empty or
		// excluded path. Collections.sort later places it among the children.
		addEntry(mountPath, specificRank, list);
		final boolean isFoldersAllowed = isAccessAllowed(req, sessionId);
		for (int k=0; k<files.length; k++){
			final boolean isDirectory = files[k].isDirectory();
			if (!isDirectory || isFoldersAllowed) {
				final FolderItem entry = new FolderItem();
				entry.setName(files[k].getName());
				entry.setUrl(getFileType(files[k]));
				entry.setPath2(getIconName(files[k], specificRank));
				entry.setOwner(formatLastModified(files[k]));
				entry.setPath(mountPath);

				// setSize receives the last-modified time and setModified the byte length.
				// buildEntries and addEntry use the same mapping, so any change must be made in
				// all three places.
				entry.setSize(files[k].lastModified());
				entry.setDirectory(isDirectory);
				if (isDirectory){
					// Directories get a fixed label and 0 in the length slot; only files are
					// ranked through getFileRank.
					entry.setLabel(StringDecoder.decode(""));
					entry.setModified(0);
				} else { 
					entry.setLabel(getFileSize(files[k]));
					entry.setModified(files[k].length());
					entry.setRank(getFileRank(req, files[k]));
				}
				list.add(entry);
			}
		}
		Collections.sort(list);
		
		final long end = System.currentTimeMillis();
		LoggingFW.log(10000, "", StringDecoder.decode("")+FileUtils.formatDuration(end-start)+StringDecoder.decode("")+list.size ()
				+StringDecoder.decode("")+folder.getPath ());
		// Overwrites both session keys with Strings: the folder path under SESSION_ENTRIES_KEY and
		// the mount name under CONTEXT_KEY. The readers of these keys cast them to List and
		// LogManager2.
		req.getSession().setAttribute(SESSION_ENTRIES_KEY, folder.getAbsolutePath());
		req.getSession().setAttribute(CONTEXT_KEY, sessionId);
		AuditLogger.getInstance().log(req, 3, folder.getPath()); 
		return (FolderItem[])list.toArray(new FolderItem[0]);
	}

	/**
	 * Always returns a visible ToggleState; selected is the inverse of valid, and each case gets
	 * its own fixed label.
	 */
	@Override
	public ToggleState createFolderResult(final HttpServletRequest req, final boolean valid, final String sessionId, final String folderPath, final String fileList) {
		final ToggleState response = new ToggleState();
		if (valid) {
			response.setVisible(true);
			response.setSelected(false);
			response.setLabel(StringDecoder.decode(""));
		} else {
			response.setVisible(true);
			response.setSelected(true);
			response.setLabel(StringDecoder.decode(""));
		}
		return response;
	}

	/**
	 * Resolves fileName against the base directory of the mount folderName. A null or empty
	 * fileName returns the base itself. A rejected name or path returns a File for a fixed path
	 * rather than null, so callers always get a File. The join is plain concatenation, so fileName
	 * needs a leading separator, e.g. /srv/files with /docs gives /srv/files/docs.
	 */
	@Override
	public File getFile(final HttpServletRequest req, final String folderName, final String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return getBaseDirectory(req, folderName);
		}
		if (!isSafePath(req, fileName)) {
			return new File(StringDecoder.decode(""));
		}
		final File baseFolder = getBaseDirectory(req, folderName);
		if (baseFolder.getPath().isEmpty()) {	// a folder that did not resolve
			return new File(StringDecoder.decode(""));
		}
		final File file = new File(baseFolder + fileName);
		if (!isSafePath(req, file.getPath())) {
			return new File(StringDecoder.decode(""));
		}
		return file;
	}

	/**
	 * Of the many parameters only permanence is read. A positive value sets the timestamp that
	 * many days ahead at 86,400,000 ms per day, e.g. 2 gives now + 172,800,000. Zero or less gives
	 * 0. The 24L literal keeps the product in long arithmetic, so large values do not overflow
	 * int.
	 */
	@Override
	public UploadSettings createUploadTask(final HttpServletRequest req, final String folderPath, final String thumbPath, final String[] localPath, 
			final boolean isOverwrite, int permanence, final boolean isDir, final String downloadAllUrl, final String downloadAllLabel, 
			final String activeJobsUrl, final String activeJobsLabel, final String fmVar, final String targetPath, final boolean isSearch) {
		final String uploadFolder = StringDecoder.decode("");
		final UploadSettings options = new UploadSettings();
		options.setUploadFolder(uploadFolder);
		options.setUploadButtonLabel(StringDecoder.decode(""));
		options.setDropMessage(StringDecoder.decode(""));
		if(permanence <= 0){
			options.setTimestamp(0);
		} else {
			options.setTimestamp(System.currentTimeMillis() + 24L * 60 * 60 * 1000 * permanence);
		}
		return options;
	}

	/** Hook for sub-classes to decide whether folders of the given mount may be accessed. */
	protected boolean isAccessAllowed(final HttpServletRequest req, final String sessionId) {
		return true;
	}

	/** Hook for sub-class to determine if a given file should be accepted in the given folder. */
	protected boolean acceptFile(final File folder, final String fileName) {
		return true;
	}

	/**
	 * Returns the folder from which files are added to a zip archive.
	 * @param req
	 * @param sessionId
	 * @param scanningFolder
	 * @param mountPath
	 * @return
	 */
	protected File resolveDirectory(final HttpServletRequest req, final String sessionId, final File scanningFolder, final String[] mountPath) {
		return scanningFolder;
	}

	/**
	 * Renames oldFile to newFile inside the resolved folder, after a permission flag 8 check and
	 * path checks. Equal names, an existing target or a missing original each return a message
	 * without touching the disk. A successful renameTo returns an empty string. Every outcome is
	 * audited with code 5 and both names.
	 */
	@Override
	public String createFolder(final HttpServletRequest req, final String sessionId, final String uid, final String oldFile, final String newFile) throws RetryableException {
		checkRequest(req);
		if (!hasPermission(req, sessionId, 8)) {
			return "";
		}
		if (!isSafePath(req, uid)) {
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			return "";
		}
		if (!isSafePath(req, oldFile) || !isSafePath(req, newFile)) {
			return "";
		}
		final File baseFolder = getFile(req, sessionId, uid);
		final File originalFile = new File(baseFolder, oldFile);
		final File targetFile = new File(baseFolder, newFile);
		if (originalFile.equals(targetFile)) {
			AuditLogger.getInstance().log(req, 5, StringDecoder.decode("")+oldFile+StringDecoder.decode("")+newFile);
			return StringDecoder.decode("");
		}  if (targetFile.exists()) {
			AuditLogger.getInstance().log(req, 5, StringDecoder.decode("")+oldFile+StringDecoder.decode("")+newFile);
			return StringDecoder.decode("");
		} else if (!originalFile.exists()) {
			AuditLogger.getInstance().log(req, 5, StringDecoder.decode("")+oldFile+StringDecoder.decode("")+newFile);
			return StringDecoder.decode("");
		} else if (originalFile.renameTo(targetFile)){ 
			AuditLogger.getInstance().log(req, 5, StringDecoder.decode("")+oldFile+StringDecoder.decode("")+newFile);
			return "";
		} else { 
			AuditLogger.getInstance().log(req, 5, StringDecoder.decode("")+oldFile+StringDecoder.decode("")+newFile);
			return  StringDecoder.decode("");
		}
	}

	/**
	 * Get a handle to a nested file
	 * @param sessionId The mount whose base folder is used
	 * @param mountPath The folder below the base folder
	 * @param name The name to append to that folder
	 * @return The resulting file
	 */
	public File getNestedFile(final HttpServletRequest req, final String sessionId, final String mountPath, final String name) {
		if (!isSafePath(req, mountPath)) {
			return null;
		}
		if (!isSafePath(req, sessionId)) {
			return null;
		}
		if (!isSafePath(req, name)) {
			return null;
		}
		// Unlike getFile, the parts are joined with File constructors, so no leading separator is
		// needed, and an unsafe part yields null instead of a fallback File.
		final File baseFolder = getBaseDirectory(req, sessionId);
		final File sharedFolder = new File(baseFolder, mountPath);
		final File parentFile = new File(sharedFolder, name);
		return parentFile;
	}

	/**
	 * Waits five seconds on the request thread, then returns a callback string built from
	 * callbackFunction, status and the fixed upload folder; the other parameters are not read. An
	 * interrupt ends the wait early and is swallowed.
	 */
	@Override
	public String configureUpload(final HttpServletRequest req, final String sessionId, final String filesList, final String[] formPath, final boolean overwrite, final int status, final boolean preview, 
			final String cuid, final String callbackFunction, final String suffix, final String feVar, final String swfName, final String swfUrl, boolean isShare) {
		try {Thread.sleep(5000);} catch (InterruptedException e) {}
		final String uploadFolder = StringDecoder.decode(""); 
		final String response =  StringDecoder.decode("")+callbackFunction+StringDecoder.decode("")+status+StringDecoder.decode("")
				+StringDecoder.decode("")+uploadFolder+StringDecoder.decode("")+uploadFolder+StringDecoder.decode("");
		return response;
	}

	/**
	 * Reports the progress of the upload session registered under the HTTP session id. Without
	 * such a session it returns fixed defaults with progress 0.
	 */
	@Override
	public ServerInfo2 getUserInfo(final HttpServletRequest req) {
		final ServerInfo2 response = new ServerInfo2();
		final String sessionId = req.getSession().getId();
		double progress = 0;
		final ShareSession ssn = SessionRegistry.getInstance().getSession(sessionId);
		if (ssn != null) {
			progress = ssn.getProgress();
			// A session at 100 percent that is still PROCESSING is reported as 99, so 100 appears
			// only after processing has ended.
			if (progress == 100 && ssn.getState() == UploadRecipe2.PROCESSING) {
				progress = 99;
			}
			response.setRemotePath(FileUtils.formatSize(ssn.getBytesUploaded()));
			response.setSessionToken(ssn.getToken());
			response.setVersion(progress);
			response.setUploadUrl(FileUtils.formatPercent(progress));
			response.setRootPath(FileUtils.formatSize(ssn.getBytesTotal()));
			response.setContextPath(ssn.getContextPath());
			response.setServerName(ssn.getServerName());
			response.setBaseUrl(ssn.getBaseUrl());
			response.setUserName(ssn.getUserName());
			LoggingFW.log(10000, "", StringDecoder.decode("")+ssn.getUserName() + StringDecoder.decode("")+sessionId);
		} else { 
			response.setRemotePath(StringDecoder.decode(""));
			response.setSessionToken(""); 
			response.setVersion(0);
			response.setUploadUrl(StringDecoder.decode(""));
			response.setRootPath(""); 
			response.setContextPath("");
			response.setServerName("");
			response.setBaseUrl(StringDecoder.decode(""));
		}
		return response;
	}

	protected String getFileSize(final File file) {
		return FileUtils.formatSize(file.length());
	}

	/**
	 * Returns a fixed UploadTask configuration; neither the request nor the response is read.
	 */
	@Override
	public UploadTask handleRequest(final HttpServletRequest req, final HttpServletResponse res) {
		final UploadTask task = new UploadTask();
		task.setUploadUrl(StringDecoder.decode(""));
		task.setTargetFolder(StringDecoder.decode(""));
		task.setUploadFolder(StringDecoder.decode(""));
		task.setServerPath(StringDecoder.decode(""));
		task.setUploadButtonLabel(StringDecoder.decode(""));
		task.setDeleteUrl(StringDecoder.decode(""));
		
		task.setAllowOverwrite(true);
		task.setUploading(true);
		task.setReadOnly(false);
		task.setSingleFile(true);
		task.setAllowFolders(false);
		task.setAllowedExtensions(new String[]{StringDecoder.decode("")});
		task.setConfirmed(true);
		task.setResumable(true);
		return task;
	}

	/**
	 * Hook for sub-classes for paged searches. Returns null here.
	 * @param req
	 * @param sessionId
	 * @param mountPath Path to a folder mapped to root path.
	 * @param thumb
	 * @param filter Criteria
	 * @param indexFrom
	 * @param returnCount
	 * @return
	 */
	protected FolderItem[] searchFilesPaged(final HttpServletRequest req, final String sessionId, final String mountPath, final String thumb, final String filter, long indexFrom, long returnCount) {
		return null;
	}

	@Override
	public String getMessage(final HttpServletRequest req, final String userName, final int gracePeriod) throws RetryableException {
		return EMPTY_MESSAGE;
	}

	/**
	 * True only when userName equals one fixed value; null and every other name are refused, and
	 * the other arguments are not read.
	 */
	@Override
	public boolean isAllowed(final HttpServletRequest req, final String folderName, final String suffix, final String fileName, final String userName) {
		if (userName !=null && userName.equals(StringDecoder.decode(""))) {
			return true;
		}
		return false;
	}

	@Override
	public String getFolderName(final HttpServletRequest req, final String userName) throws RetryableException {
		return StringDecoder.decode("");
	}

	/**
	 * Returns the path of the specified folder relative to the base directory of the mount.
	 * 
	 * @param req
	 * @param sessionId
	 * @param mountPath
	 * @return
	 */
	@Override
	public String getTempFolder(final HttpServletRequest req, final String sessionId, String mountPath) throws RetryableException {
		checkRequest(req);
		String mountPoint = "";
		if (mountPath==null || mountPath.isEmpty()) { 
			return "";
		}
		if (!isSafePath(req, mountPath)) {
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			return "";
		}
		// A mount path that starts with neither prefix gets the first one prepended before it is
		// resolved.
		if (!mountPath.startsWith("")&&!mountPath.startsWith(StringDecoder.decode(""))) {
			mountPath = "" + mountPath;
		}
		final File folder = getFile(req, sessionId, mountPath);
		// Invalid input yields an empty string, but a missing folder, or one that cannot be made
		// relative, yields null; callers must handle both.
		if (!folder.exists()) {
			return null;
		}
		try {
			final String uploadFolderPath = folder.getCanonicalPath();
			final String baseFolderPath = getBaseDirectory(req, sessionId).getCanonicalPath();
			// Canonical paths resolve links and dot segments before comparing. A folder path no
			// longer than the base, e.g. the base itself, is refused. Otherwise the base is cut
			// off, e.g. /srv/files/docs with base /srv/files gives /docs.
			if (baseFolderPath.length() >= uploadFolderPath.length()) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+
						sessionId+StringDecoder.decode("")+mountPath);
				return null;
			}
			mountPoint = uploadFolderPath.substring(baseFolderPath.length());
		} catch (IOException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
			return null;
		}
		return mountPoint;
	}

	/**
	 * @param req
	 * @param sessionId
	 * @param mountPath
	 * @param zipPath
	 * @return null when the folder was created, otherwise a message.
	 * @throws RetryableException
	 */
	@Override
	public String resolvePath(final HttpServletRequest req, final String sessionId, final String mountPath, final String zipPath) throws RetryableException {
		checkRequest(req);
		if (!isSafePath(req, mountPath)) {
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			return "";
		}
		if (!isAccessAllowed(req, sessionId)) {
			return StringDecoder.decode("");
		}
		// Flag 32 is checked after isAccessAllowed, so a mount the hook rejects gets that hook's
		// own message.
		if (!hasPermission(req, sessionId, 32)) {
			return "";
		}
		final File folder = getFile(req, sessionId, mountPath);
		if (!folder.exists()) {
			AuditLogger.getInstance().log(req, 14, StringDecoder.decode("")+folder.getPath());
			return StringDecoder.decode("");
		}
		if (!isSafePath(req, zipPath)) {
			AuditLogger.getInstance().log(req, 14, StringDecoder.decode("")+folder.getPath()); 
			return StringDecoder.decode(""); 
		}
		final File file = new File(folder, zipPath);
		LoggingFW.log(10000,"", StringDecoder.decode("")+file.getAbsolutePath()+StringDecoder.decode(""));
		// mkdirs also creates missing parents, and it returns false when the folder already
		// exists, so an existing folder is reported as a failure.
		if (!file.mkdirs()) {
			AuditLogger.getInstance().log(req, 14, StringDecoder.decode("")+folder.getPath());
			return StringDecoder.decode("");
		}
		AuditLogger.getInstance().log(req, 16, folder.getPath());
		return null;
	}

	/**
	 * Hook for sub-classes to specify the rank of a file returned to the client.
	 *  
	 * @param file The file whose rank is being requested.
	 * @return The rank of this file.
	 */
	protected int getFileRank(final HttpServletRequest req, final File file) {
		return 0;
	}

	@Override
	public String getFileUrl(final HttpServletRequest req,  final String sessionId, final String name, final String path, final String ticket) {
		return null;
	}

	protected boolean isRestricted(final HttpServletRequest req, final String sessionId) {
		return false;
	}

	/**
	 * Strips a leading marker from folder and resolves what remains. It then builds entries from
	 * the List stored under SESSION_ENTRIES_KEY, relative to that folder. The first branch cuts
	 * SESSION_ENTRIES_KEY.length() + 1 characters, the second ARCHIVE_PREFIX.length().
	 */
	protected FolderItem[] listSessionFiles(final HttpServletRequest req, final String sessionId, String folder, final String filter) throws RetryableException {
		if (folder.startsWith(StringDecoder.decode(""))) {
			folder = folder.substring(SESSION_ENTRIES_KEY.length() + 1);
		} else if (folder.startsWith("")){
			folder = folder.substring(ARCHIVE_PREFIX.length());
		}
		final File file = getFile(req, sessionId, folder);
		return buildEntries(req, folder, (List) req.getSession().getAttribute(SESSION_ENTRIES_KEY), file);
	}

	/**
	 * Null counts as safe, so callers that need a value must check for null themselves. Only the
	 * first '$' becomes '/' before FileUtils.isValidPath decides, e.g. a$b is checked as a/b; any
	 * later '$' stays unchanged.
	 */
	protected boolean isSafePath(final HttpServletRequest req, final String fileName) {
		if (fileName == null) {
			return true;
		}
		final int dollar = fileName.indexOf('$');
		if (dollar >= 0) {
			char[] chars = fileName.toCharArray();
			chars[dollar] = '/';
			return FileUtils.isValidPath(new String(chars));
		}
		return FileUtils.isValidPath(fileName);
	}

	/**
	 * Returns the fixed temp directory, creating it and any missing parents on first use; a failed
	 * mkdirs is not reported here.
	 */
	protected File getTempDirectory() {
		final File f = new File(StringDecoder.decode(""));
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	/**
	 * Zips the named entries of a folder. A local archive (ARCHIVE_PREFIX) runs prepareArchive, is
	 * written to the temp directory under the HTTP session id, and may scan a folder supplied by
	 * resolveDirectory. Any other archive needs flag 64 and is written into the folder itself.
	 * Returns null on success and a message otherwise.
	 */
	@Override
	public String zipFiles(final HttpServletRequest req, final String sessionId, final String folder, String zipName, final String[] fileList) throws RetryableException {
		checkRequest(req);
		if (!isSafePath(req, folder)) { 
			AuditLogger.getInstance().log(req, 9, StringDecoder.decode("")+zipName+StringDecoder.decode("")+folder);
			return "";
		}
		if (!isSafePath(req, sessionId)) {
			AuditLogger.getInstance().log(req, 9, StringDecoder.decode("")+zipName+StringDecoder.decode("")+folder);
			return "";
		}
		final File zipFolderFile = getFile(req, sessionId, folder);
		if (!isSafePath(req, zipFolderFile.getPath())) { 
			AuditLogger.getInstance().log(req, 9, StringDecoder.decode("")+zipName+StringDecoder.decode("")+folder);
			return "";
		}

		if (!zipFolderFile.exists()) {
			return StringDecoder.decode("");
		}
		if (fileList != null) {
			for (int k=0; fileList != null && fileList.length>0 && k<fileList.length; k++) {
				if (!isSafePath(req, fileList[k])) { 
					AuditLogger.getInstance().log(req, 9, StringDecoder.decode("")+zipName+StringDecoder.decode("")+FileUtils.join(fileList, StringDecoder.decode("")));
					return "";
				}
			}
		}
		// The prefix is tested before it is stripped, so local archives skip the flag 64 check.
		if (!zipName.startsWith(ARCHIVE_PREFIX) && !hasPermission(req, sessionId, 64)) {
			return "";
		}
		boolean isLocal = false;
		if (zipName.startsWith(ARCHIVE_PREFIX)) {
			isLocal = true;
			zipName = zipName.substring(ARCHIVE_PREFIX.length());
			// prepareArchive runs before the zip name and file list are checked, so it also runs
			// for requests rejected just below.
			prepareArchive(req, sessionId, folder, fileList);
		}
		if (!isSafePath(req, zipName)) {
			return StringDecoder.decode("");
		}
		if (fileList == null || fileList.length == 0) {
			return StringDecoder.decode("");
		}
		File file;
		if (isLocal) {
			// e.g. session id ABC and name out.zip give ABC, then ARCHIVE_SUFFIX, then out.zip in
			// the temp directory, which keeps each session's archives apart.
			file = new File(getTempDirectory(), req.getSession().getId() + ARCHIVE_SUFFIX + zipName);
		} else {
			file = new File(zipFolderFile, zipName);
		}
		final File exportFile = file;
		try {
			final ArchiveUtil zip = new ArchiveUtil(exportFile.getAbsolutePath(), true);
			zip.setRelativePaths(true);
			File scanningFolder;
			boolean temporaryFolderUsed = false;
			if (isLocal) {
				scanningFolder = resolveDirectory(req, sessionId, zipFolderFile, fileList);
				// The comparison is by identity: any File object other than the one passed in
				// counts as temporary and is deleted after archiving, even if it names the same
				// path.
				if (scanningFolder != zipFolderFile) {
					temporaryFolderUsed = true;
				}
			} else {
				scanningFolder = zipFolderFile;
			}
			// Entry paths are stored relative to scanningFolder, so the archive does not contain
			// the folder's own path.
			zip.setBasePath(scanningFolder.getAbsolutePath());

			for (int k=0; k<fileList.length; k++) {
				final File mountPathFile = new File(scanningFolder, fileList[k]);
				LoggingFW.log(10000, "", StringDecoder.decode("")+mountPathFile.getAbsolutePath()+StringDecoder.decode(""));
				if (mountPathFile.isDirectory()) {
					zip.addDirectory(mountPathFile.getAbsolutePath(), new FilenameFilter() {
						@Override
						public boolean accept(final File dir, final String name) {
							// Names equal to either excluded value are left out; every other name
							// is decided by the acceptFile hook.
							if (name == null || !(name.equals(StringDecoder.decode("")) || name.equals(""))) {
								return FileManager.this.acceptFile(dir, name);
							}
							return false;
						}
					});
				} else {
					zip.addFile(mountPathFile.getAbsolutePath() + FileUtils.SEPARATOR);
				}
			}
			// The archive is closed before the temporary scan folder is deleted.
			zip.closeArchive();
			if (temporaryFolderUsed) {
				FileUtils2.deleteRecursively(scanningFolder);
			}
			AuditLogger.getInstance().log(req, 9, StringDecoder.decode("")+zipName+StringDecoder.decode("")+FileUtils.join(fileList, StringDecoder.decode("")));
		} catch (VelroniaException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		} catch (IOException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		} catch (InvalidInputException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		}
		return null;
	}

	/**
	 * Calls ArchiveUtil.renameEntry with the path of oldName inside the resolved folder and with
	 * that folder's path. It first requires an existing folder, flag 64, no restriction and safe
	 * paths. A result of 0 and a result of 1 each map to their own message; any other code appears
	 * in the message.
	 */
	@Override
	public String renameFile(final HttpServletRequest req, final String sessionId, final String mountPath, final String oldName) throws RetryableException {
		checkRequest(req);
		final File file = getFile(req, sessionId, mountPath);
		if (!file.exists()) {
			return StringDecoder.decode("");
		}
		if (!hasPermission(req, sessionId, 64)) {
			return StringDecoder.decode("");
		}
		String target = mountPath;
		if (isRestricted(req, sessionId)) {
			return StringDecoder.decode("");
		}
		if (!isSafePath(req, target) || !isSafePath(req,oldName)) {
			return StringDecoder.decode("");
		}
		if (!isSafePath(req, sessionId)) {
			return StringDecoder.decode("");
		}
		final String target1 = file.getAbsolutePath() + FileUtils.SEPARATOR + oldName;

		try {
			final int rc = ArchiveUtil.renameEntry(target1, file.getAbsolutePath() + FileUtils.SEPARATOR);
			AuditLogger.getInstance().log(req, 10, StringDecoder.decode("")+oldName);
			if (rc == 0) {
				return StringDecoder.decode("");
			}
			if (rc != 1) {
				return StringDecoder.decode("")+rc+StringDecoder.decode("");
			}
		} catch (VelroniaException e) {
			LoggingFW.logError(40000, this, e.getMessage(), e);
			return StringDecoder.decode("")+oldName+StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	/**
	 * Returns the icon name associated with the given file.
	 * 
	 * @param file File to figure out icon name for
	 * @param specificRank
	 * @return
	 */
	protected String getIconName(final File file, final int specificRank) {
		if (file == null || file.isDirectory()) {
			return StringDecoder.decode("");
		}
		final String extn = getExtension(file);
		// Looks on disk for an icon file named after the lower-cased extension. If it exists, its
		// file name is used; otherwise a default icon name. specificRank is not read.
		File file2 = new File(StringDecoder.decode("")+extn.toLowerCase()+StringDecoder.decode(""));
		if (file2.exists()) {
			return StringDecoder.decode("")+file2.getName();
		}
		return (StringDecoder.decode(""));
	}

	/**
	 * This function generates a list of File objects that match the specified criteria. Then the
	 * list is converted to an array of FolderItem objects.
	 */
	protected FolderItem[] findFiles(final HttpServletRequest req, final String sessionId, final String mountPath, final String filter, final long indexFrom, final long returnCount) {
		// Passes the folder, filter, indexFrom and returnCount to FileUtils.collectFiles and
		// stores the resulting List in the session for listSessionFiles and prepareUpload. An
		// empty result returns null without touching the session entry, so an older list stays
		// there.
		File folder = getFile(req, sessionId, mountPath);
		final FilenameFilter criteria = createFilter(req, sessionId, mountPath, folder, filter);
		final List entries = new ArrayList();
		FileUtils.collectFiles(folder, criteria, indexFrom, returnCount, entries);
		if (entries.size() == 0) {
			return null;
		}
		req.getSession().setAttribute(SESSION_ENTRIES_KEY, entries);
		return buildEntries(req, mountPath, entries, folder);
	}

	/**
	 * Creates a FilenameFilter from a given criteria, or null when no criteria is given.
	 */
	protected FilenameFilter createFilter(final HttpServletRequest req, final String sessionId, String mountPath, final File folder, final String filterExpression) {
		// A null or empty expression means no filtering. Otherwise LineParser builds the filter.
		// The other parameters are not read but are there for overrides.
		FilenameFilter filter;
		if (filterExpression != null && filterExpression.length() > 0) {
			final LineParser lp = new LineParser();
			filter = lp.parse(filterExpression);
		} else {
			filter = null;
		}
		return filter;
	}

	/**
	 * Takes a list of File objects, e.g. the result of a file search, and creates the {@link FolderItem} array that
	 * is sent to the client.
	 */
	protected FolderItem[] buildEntries(final HttpServletRequest req, final String mountPath, final List<File> parents, final File Root) {
		// Turns a list of Files into entries directly under Root. A file deeper than Root is
		// replaced by FileUtils.ancestorAt(file, depth - 1), and seenFiles lists each such
		// ancestor only once. Files at depth 0 are listed as themselves without that check. Files
		// without a parent, or not under Root (depth -1), are skipped.
		final List<FolderItem> list = new ArrayList<FolderItem>();
		FolderItem entry;
		File target;
		File file;
		int relativeDepth;
		boolean isDir;
		final Set seenFiles = new HashSet();
		final int specificRank = req.getAttribute(StringDecoder.decode("")) == null? 0 : FileUtils.parseInt((String)req.getAttribute(StringDecoder.decode("")), 0);
		for(final Iterator k=parents.iterator(); k.hasNext();){
			file = (File) k.next();
			if (file.getParentFile() == null) {
				continue;
			}
			relativeDepth = FileUtils.relativeDepth(file, Root);
			if (relativeDepth == -1) {
				LoggingFW.log(10000, this, StringDecoder.decode("")+file+StringDecoder.decode("")+Root); 
				continue;
			}
			target = file;
			if (relativeDepth > 0) {
				target = FileUtils.ancestorAt(file, relativeDepth - 1);
				if (seenFiles.contains(target)) {
					continue;
				}
				seenFiles.add(target);
			}
			entry = new FolderItem();
			isDir = target.isDirectory() ;
			entry.setName(target.getName());
			entry.setUrl(getFileType(target));
			entry.setPath2(getIconName(target, specificRank));
			entry.setOwner(formatLastModified(target));
			entry.setPath(mountPath);
			entry.setSize(target.lastModified());
			entry.setDirectory(isDir);
			if (isDir) {
				entry.setLabel(StringDecoder.decode(""));
				entry.setModified(0);
			} else { 
				entry.setModified(target.length());
				entry.setLabel(getFileSize(target));
				entry.setRank(getFileRank(req, target));
			}
			list.add(entry);
		}		
		Collections.sort(list);
		return (FolderItem[]) list.toArray(new FolderItem[0]);
	}

	/**
	 * Returns the extension plus a fixed suffix; null, directories and names without an extension
	 * give an empty string.
	 */
	protected String getFileType(final File file) {
		if (file == null || file.isDirectory()) {
			return "";
		}

		final String name = getExtension(file);
		if (name.isEmpty()){
			return "";
		}
		return name+StringDecoder.decode("");
	}

	/**
	 * Maps a mount name to its root folder by prefix; the first of the three matching prefixes
	 * wins, and its folder is canonicalized. An unmatched name, or an IOException from
	 * canonicalization, falls back to one fixed non-canonical path. sessionId must not be null,
	 * since startsWith would throw NullPointerException.
	 */
	protected File getBaseDirectory(final HttpServletRequest request, final String sessionId) {
		try {
			if (sessionId.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			} else if (sessionId.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			} else if (sessionId.startsWith(StringDecoder.decode(""))) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}
		} catch (IOException e) {
			
		}
		return new File(StringDecoder.decode(""));
	}

	/**
	 * Stores the event for this HTTP session in SessionRegistry. After a 3-second wait on a new
	 * thread, it deletes the matching temp files of the resolved folder. The folder is resolved on
	 * the request thread before that thread starts, so the thread itself never uses req.
	 */
	@Override
	public void recordEvent(final HttpServletRequest req, final String sessionId, final String name, final String event) {
		final String id = req.getSession().getId();
		SessionRegistry.getInstance().setEvent(id, event);
		final File folder = getFile(req, sessionId, name);
		
		// Deletes the temporary files in a separate thread after a short delay
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep (3000);
				} catch (InterruptedException e) {
				}
				deleteTempFiles(folder);
			}
		}).start();
	}

	/**
	 * Second step of a copy: after path, flag 16 and restriction checks, it reads the LogManager2
	 * stored by copyFiles and lets moveItems place its files. user is passed as the mount name and
	 * sessionId as the path within it. Each rejection returns status 3. The session entry is kept,
	 * so a repeated call works on the same selection.
	 */
	@Override
	public FileOptions updateSettings(final HttpServletRequest req, final String user, final String sessionId, final FileOptions settings) throws RetryableException {
		checkRequest(req);
		if (!isSafePath(req, sessionId)) {
			final FileOptions options = new FileOptions();
			options.setStatus(3);
			options.setUrl("");
			return options;
		}
		if (!isSafePath(req, user)) {
			final FileOptions options = new FileOptions();
			options.setStatus(3);
			options.setUrl("");
			return options;
		}
		if (!hasPermission(req, user, 16)) {
			final FileOptions options = new FileOptions();
			options.setStatus(3);
			options.setUrl("");
			return options;
		}
		if (isRestricted(req, user)) {
			final FileOptions options = new FileOptions();
			options.setStatus(3);
			options.setUrl("");
			return options;
		}
		final LogManager2 list = (LogManager2)req.getSession().getAttribute(CONTEXT_KEY);

		if (list == null) {
			final FileOptions options = new FileOptions();
			options.setStatus(3);
			options.setUrl(StringDecoder.decode(""));
			return options;
		}
		if (settings == null) {
			final FileOptions options = new FileOptions();
			// Without client settings, a fresh FileOptions gets one StatusCodes per file, starting
			// at overall status 0, so existing destinations lead to a confirmation round trip.
			setFileEntries(options, list.getFiles());
			moveItems(options, list, getFile(req, user, sessionId));
			AuditLogger.getInstance().log(req, 7, list.toString()); 
			return options;
		}
		moveItems(settings, list, getFile(req, user, sessionId));
		AuditLogger.getInstance().log(req, 7, list.toString());
		return settings;
	}

	/**
	 * Lists the sub-folders of the specified folder.
	 * 
	 * @param sessionId
	 * @param mountPath
	 * @return
	 * @throws RetryableException
	 */
	@Override
	public FileEntry[] listUploads(final HttpServletRequest req, final String sessionId, final String mountPath) throws RetryableException {
		checkRequest(req);
		if (!isSafePath(req, mountPath)) {
			return null;
		}
		if (!isSafePath(req, sessionId)) {
			return null;
		}
		final File folder = getFile(req, sessionId, mountPath);
		if (!isSafePath(req, folder.getPath())) {
			return null;
		}
		if (!folder.exists() || !folder.isDirectory()) {
			AuditLogger.getInstance().log(req, 14, StringDecoder.decode("")+folder.getPath());
			LoggingFW.log(30000, this, StringDecoder.decode("")+mountPath);
			return null;
		} 
		LoggingFW.log(10000, "", StringDecoder.decode("")+folder.getAbsolutePath());
		// Only directories are kept; the names are then sorted, which relies on FileEntry being
		// Comparable.
		final File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(final File pathname) {
				return pathname.isDirectory();
			}
		});
		if (files == null) {
			return null;
		}
		final List list = new ArrayList(files.length);
		for(int k=0; k<files.length; k++){
			final FileEntry entry = new FileEntry();
			File file = files[k];
			entry.setName(file.getName());
			list.add(entry);
		}		
		Collections.sort(list);
		AuditLogger.getInstance().log(req, 15, folder.getPath());
		return (FileEntry[]) list.toArray(new FileEntry[0]);
	}

	/**
	 * Returns the filter settings used with the File Manager.
	 */
	@Override
	public FilterSettings getQuota(final HttpServletRequest req, final String userName) {
		// A user name with the given prefix gets only a label. Any other gets two allowed
		// extensions and an enabled filter. userName must not be null.
		final FilterSettings settings = new FilterSettings();
		if (userName.startsWith("")){
			settings.setLabel(StringDecoder.decode(""));
		} else { 
			settings.setExtensions(new String[]{StringDecoder.decode(""),StringDecoder.decode("")});
			settings.setEnabled(true);
		} 
		return settings;
	}

	/**
	 * @param sessionId
	 * @param path
	 * @return True, if the listing of the given path is taken from the session.
	 */
	protected boolean isRootPath(final String sessionId, final String path) {
		return path != null && (path.startsWith(StringDecoder.decode("")) || path.startsWith(""));
	}

	@Override
	public void reset(){
		
	}

	/**
	 * Builds a FileListing for one page. With a filter, the searchFilesPaged hook supplies the
	 * entries, and it returns null by default. Otherwise findFiles runs with thumb as its filter
	 * expression, and the total comes from the list it left in the session. A null mountPath
	 * becomes empty, which getFile resolves to the base directory.
	 */
	@Override
	public FileListing prepareUpload(final HttpServletRequest req, final String sessionId, String mountPath, final String thumb, String filter, long indexFrom, long returnCount){
		if (mountPath == null) {
			mountPath =  "";
		}
		final FileListing listing = new FileListing();
		listing.setName(SEPARATOR_NAME);
		listing.setPath(StringDecoder.decode(""));
		if (filter != null && !filter.isEmpty()) {
			listing.setEntries(searchFilesPaged(req, sessionId, mountPath, thumb, filter, indexFrom, returnCount));
		} else {
			listing.setEntries(findFiles(req, sessionId, mountPath, thumb, indexFrom, returnCount));
			final List entries = (List) req.getSession().getAttribute(SESSION_ENTRIES_KEY);
			if (entries != null) {
				listing.setTotal(entries.size());
			}
		}
		return listing;
	}

	/** Returns the last modification time as formatted by {@link FileUtils}, or a default date for null. */
	protected String formatLastModified(final File folder) {
		if(folder == null){
			return FileUtils.defaultDate();
		}
		return FileUtils.formatDate(folder.lastModified());
	}

	@Override
	public String getCurrentUser(final HttpServletRequest req) throws RetryableException {
		return null; 
	}

	/**
	 * Deletes the given file or folder and returns the count and size of what was deleted.
	 * 
	 * @param mountPath
	 * @return
	 */
	protected CacheEntry removeFileTree(final HttpServletRequest req, final String sessionId, final File mountPath) {
		// Directories are passed to FileUtils2.deleteMatching with a null filter. For a file, the
		// count 1 and its length are taken before deleting, because length() returns 0 once the
		// file is gone. Both are reset to 0 when delete() fails.
		if (mountPath.isDirectory()) {
			return FileUtils2.deleteMatching(mountPath, (FileFilter)null);
		}
		final CacheEntry stats = new CacheEntry(1, mountPath.length());
		stats.setDirty(true);
		if (!mountPath.delete()) {
			stats.setSize(0);
			stats.setCount(0);
		}
		return stats;
	}


	/**
	 * Hook for sub-classes, called before an archive is created in the temporary folder.
	 * 
	 * @param req
	 * @param sessionId
	 * @param folderPath
	 * @param folders
	 */
	protected void prepareArchive(final HttpServletRequest req, final String sessionId, final String folderPath, final String[] folders) {
	}

	/**
	 * Builds a choice group for folder. A folder with the given prefix gets ten expanded cells and
	 * any other gets three. The values run Integer.MAX_VALUE, 15, 14, then 13 down to 7. The
	 * second prefix test must agree with the array size chosen by the first, or cells[3] would be
	 * out of bounds.
	 */
	@Override
	public ItemGroup getFileInfo(final HttpServletRequest req, final String sessionId, final String mountPath, final String folder) {
		final ItemGroup form = new ItemGroup();
		form.setName(folder);
		ChoiceItem[] cells;
		if(folder.startsWith(StringDecoder.decode("")))
		{
			form.setIndex(10);
			cells = new ChoiceItem[10]; 
			form.setExpanded(true);
		} else {
			form.setIndex(3);
			cells = new ChoiceItem[3]; 
		}
		
		cells[0] = new ChoiceItem(Integer.MAX_VALUE, StringDecoder.decode(""), StringDecoder.decode(""));
		cells[1] = new ChoiceItem(15, StringDecoder.decode(""), StringDecoder.decode(""));
		cells[2] = new ChoiceItem(14, StringDecoder.decode(""), StringDecoder.decode(""));
		if(folder.startsWith(StringDecoder.decode(""))){
			cells[3] = new ChoiceItem(13, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[4] = new ChoiceItem(12, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[5] = new ChoiceItem(11, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[6] = new ChoiceItem(10, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[7] = new ChoiceItem(9, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[8] = new ChoiceItem(8, StringDecoder.decode(""), StringDecoder.decode(""));
			cells[9] = new ChoiceItem(7, StringDecoder.decode(""), StringDecoder.decode(""));
		} 
		
		form.setCells(cells);
		return form;
	}


	/**
	 * Adds a directory entry that stands for folderPath itself, skipped for an empty path or the
	 * excluded values. With no File, the type, icon and date come from the helpers' null branches,
	 * and the size slot holds the current time.
	 */
	protected void addEntry(final String folderPath, final int specificRank, final List<FolderItem> list){
		if(folderPath.isEmpty()||folderPath.equals("")||folderPath.equals(StringDecoder.decode(""))){
			return;
		}
		FolderItem entry;
		entry = new FolderItem();
		final File file = null;
		entry.setName("");
		entry.setUrl(getFileType(file));
		entry.setPath2(getIconName(file, specificRank));
		entry.setOwner(formatLastModified(file));
		entry.setPath(folderPath);
		entry.setSize(System.currentTimeMillis());
		entry.setDirectory(true);
		entry.setLabel(StringDecoder.decode(""));
		entry.setModified(0);
		list.add(entry);
	}

	/**
	 * Prints the first folder, criterion, user id and project id to standard output and returns
	 * null. folders and criteria must each hold at least one element.
	 */
	@Override
	public String searchFiles(HttpServletRequest req, String[] criteria, String userId, String projectId, String[] folders) {
		System.out.println(folders[0] + StringDecoder.decode("") + criteria[0] + StringDecoder.decode("") + userId + StringDecoder.decode("") + projectId + StringDecoder.decode(""));
		return null;
	}

}
