package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.LdapSettings;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FlaggedEntry;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class DefaultFileManagerServer implements FileManagerServer {

	public static final String SV_CURRENT_MOUNTING_POINT = "";

	private static final String blankValueF = "";

	private static final String blankValueA = "";

	public static final String SV_CURRENT_PATH = "";

	protected static final String SYNAMAN_SEARCH_RESULTS = "";

	public static final String TEMP_ZIP_FILE_PREFIX = "";

	protected static final String SV_FILES_AFTER_SEARCH_RESULTS = "";

	private static final String blankValueM = "";

	public static final String ERROR_PREFIX = "";

	public static final String SV_REMOTE_CLIPBOARD = "";


	/**
	 * Validate the session. The default implementation accepts every session.
	 */
	protected void validateSession(HttpServletRequest request) throws AFEException {
	}


	/**
	 * Check if the sub folders are allowed for this user, based on the security policy.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @return
	 */
	protected boolean includeSubFolders(HttpServletRequest request, String mountingPoint) {
		return true; // User can do everything.
	}

	@Override
	public String getQuotaValue(HttpServletRequest request, String mountingPoint) throws AFEException {
		return StringDecoder.decode("");
	}


	/**
	 * Returns the progress of the file currently being uploaded in this session.
	 * 
	 * @return The status of the upload.
	 */
	@Override
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {

		UploadingFileStatus ufis = new UploadingFileStatus(); // The status of the file being uploaded.
		String sessionId = request.getSession().getId();
		FileUploadStatus status;
		double percentDone;
		if ( (status = UploadProgressRegistry.getInstance().getStatus(sessionId)) != null ) {
			percentDone = status.getPercent();
			if ( percentDone == 100 && status.getState() == FileUploadStatus.FileUploadState.renaming )
				percentDone = 99;
			ufis.setApproximateSize(FileUtil2.formatSize(status.getTotalSize()));
			ufis.setFileName(status.getFileName());
			ufis.setPercentDone(percentDone);
			ufis.setPercentDoneString(FileUtil2.formatPercent(percentDone));
			ufis.setTransferredSoFar(FileUtil2.formatSize(status.getTransferredSoFar()));
			ufis.setTimeElapsed(status.getTimeElapsed());
			ufis.setTimeRemaining(status.getTimeRemaining());
			ufis.setSpeed(status.getSpeed());
			ufis.setErrorMsg(status.getErrorMsg());
			LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + status.getErrorMsg());
		} else {
			ufis.setApproximateSize(StringDecoder.decode(""));
			ufis.setFileName(blankValueM);
			ufis.setPercentDone(0);
			ufis.setPercentDoneString(StringDecoder.decode(""));
			ufis.setTransferredSoFar(blankValueM);
			ufis.setTimeElapsed(blankValueM);
			ufis.setTimeRemaining(blankValueM);
			ufis.setSpeed(StringDecoder.decode(""));
		}

		return ufis;
	}

	@Override
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String target) {
		ActiveClientsHolder holder = new ActiveClientsHolder();
		if ( target.startsWith(blankValueM) ) {
			holder.setErrorMessage(StringDecoder.decode(""));
			return holder;
		}
		holder.setActiveClients(new String[]{StringDecoder.decode(""), StringDecoder.decode("")});
		holder.setSuccess(true);
		return holder;
	}

	/**
	 * Creates a new folder named <code>newFolderName</code> under <code>folderName</code>.
	 * 
	 * @return Null if the folder was created, otherwise the error message.
	 */
	@Override
	public String newFolder(HttpServletRequest request, String mountingPoint, String folderName, String newFolderName) throws AFEException {
		validateSession(request);

		if ( !isFileNameKosher(request, folderName) )
			return blankValueM;

		if ( !isFileNameKosher(request, mountingPoint) )
			return blankValueM;

		if ( !includeSubFolders(request, mountingPoint) )
			return StringDecoder.decode("");

		if ( !checkForAccess(request, mountingPoint, 32) )
			return blankValueM;

		File folder = getFilePath(request, mountingPoint, folderName);
		if ( !folder.exists() ) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + folder.getPath());
			return StringDecoder.decode("");
		}

		if ( !isFileNameKosher(request, newFolderName) ) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + folder.getPath());
			return StringDecoder.decode("");
		}

		File newFolder = new File(folder, newFolderName);
		LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + newFolder.getAbsolutePath() + StringDecoder.decode(""));
		if ( !newFolder.mkdirs() ) {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + folder.getPath());
			return StringDecoder.decode("");
		}

		Auditor.getInstance().log(request, 16, folder.getPath());
		return null;
	}

	/**
	 * Returns the question shown before a download starts.
	 */
	@Override
	public String downloadPreReqQuestion(HttpServletRequest request, String mountingPoint, String path, String[] names) throws AFEException {
		return StringDecoder.decode("");
	}

	/**
	 * Called with the user's answer to the question returned by downloadPreReqQuestion.
	 * 
	 * @param answer
	 *            The user's answer.
	 */
	@Override
	public String downloadPreReqAnswer(HttpServletRequest request, String mountingPoint, int answer) throws AFEException {
		return blankValueM;
	}


	/**
	 * Gets a list of files and sub-folders for the specified <code>folderName</code>, a path relative to the mounting point.
	 * 
	 * @return Returns the current list of files and folders at this path.
	 * @throws AFEException
	 */
	@Override
	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String folderName, String filters) throws AFEException {

		validateSession(request);

		if ( !FileUtil2.isKosherPath(folderName) ) {
			return null;
		}

		if ( isSpecialLocation(mountingPoint, folderName) ) {
			return getFilesForSpecialLocations(request, mountingPoint, folderName, filters);
		}

		long start = System.currentTimeMillis();

		File folder = getFilePath(request, mountingPoint, folderName);

		if ( !FileUtil2.isKosherPath(folder.getPath()) ) {
			return null;
		}

		int level = request.getAttribute(StringDecoder.decode("")) == null ? 0 : FileUtil2.parseIntOrDefault((String) request
				.getAttribute(StringDecoder.decode("")), 0);

		if ( folder.exists() && folder.isDirectory() ) {

			LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + folder.getAbsolutePath());

			FilenameFilter ff = getFileFilter(request, mountingPoint, folderName, folder, filters);
			File[] files;
			if ( ff != null )
				files = folder.listFiles(ff);
			else
				files = folder.listFiles();
			if ( files == null )
				return null;

			List<FileHolder> fileHolders = new ArrayList<FileHolder>(files.length);

			addFolderToGoToParent(folderName, level, fileHolders);

			boolean includeSubFolders = includeSubFolders(request, mountingPoint);
			for ( int i = 0; i < files.length; i++ ) {

				File f = files[i];

				boolean isDirectory = f.isDirectory();
				if ( !isDirectory || includeSubFolders ) {
					FileHolder fileHolder = new FileHolder();
					fileHolder.setName(f.getName());
					fileHolder.setFileType(getFileType(f));
					fileHolder.setImagePath(getImagePath(f,level));
					fileHolder.setModifiedDate(getFileDate(f));
					fileHolder.setPath(folderName);
					fileHolder.setModifiedDataAsLong(f.lastModified());
					fileHolder.setDirectory(isDirectory);
					if ( isDirectory ) {
						fileHolder.setSize(StringDecoder.decode(""));
						fileHolder.setSizeInBytes(0);
					} else {
						fileHolder.setSize(getFileSize(f));
						fileHolder.setSizeInBytes(f.length());
						fileHolder.setFlags(getFileFlag(request, f));
					}
					fileHolders.add(fileHolder);
				}
			}

			// Sort result set
			Collections.sort(fileHolders);
			long end = System.currentTimeMillis();

			LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + FileUtil2.formatDuration(end - start) + StringDecoder.decode("") + fileHolders.size()
					+ StringDecoder.decode("") + folder.getPath());
			request.getSession().setAttribute(blankValueM, folder.getAbsolutePath()); // Keep track of the last location visited
			request.getSession().setAttribute(SV_CURRENT_MOUNTING_POINT, mountingPoint);

			Auditor.getInstance().log(request, 3, folder.getPath());
			return fileHolders.toArray(new FileHolder[0]);

		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + folderName);
		}

		long end = System.currentTimeMillis();
		LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + FileUtil2.formatDuration(end - start) + StringDecoder.decode(""));

		return null;
	}


	/**
	 * Return the mounting points.
	 */
	@Override
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException {
		validateSession(request);
		MountingPoint[] mountingPoints = new MountingPoint[3];

		// Set it all.
		mountingPoints[0] = new MountingPoint(StringDecoder.decode(""), StringDecoder.decode(""), 3);
		mountingPoints[1] = new MountingPoint(blankValueM, StringDecoder.decode(""), 2);
		mountingPoints[2] = new MountingPoint(StringDecoder.decode(""), StringDecoder.decode(""), 1);

		return mountingPoints;
	}

	/**
	 * Verifies whether a path exists. Returns a new valid path. Returns null if path does not exist
	 * 
	 * @param path
	 * @return
	 */
	@Override
	public String verifyPath(HttpServletRequest request, String mountingPoint, String path) throws AFEException {
		validateSession(request);
		String filePath = blankValueM;

		if ( path == null || path.isEmpty() ) {
			return filePath;
		}

		// It has a path. So make sure its kosher.
		if ( !isFileNameKosher(request, path) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, mountingPoint) )
			return blankValueM;

		if ( path.startsWith(blankValueM) || path.startsWith(StringDecoder.decode("")) ) { // do nothing, all kosher.
		} else {
			path = blankValueM + path;
		}

		File folder = getFilePath(request, mountingPoint, path);
		if ( !folder.exists() )
			return null;

		try {
			String realPath = folder.getCanonicalPath();
			String mountingPointPath = getAbsolutePathFromMountingPoint(request, mountingPoint).getCanonicalPath();
			if ( mountingPointPath.length() >= realPath.length() ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + mountingPoint + StringDecoder.decode("") + path);
				return null;
			}
			// Return the part of the path below the mounting point.
			filePath = realPath.substring(mountingPointPath.length());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

		return filePath;
	}


	/**
	 * The user aborted the uploading. The temporary files are removed in a background thread.
	 */
	@Override
	public void abortUpload(HttpServletRequest request, String mountingPoint, String path, String nameOfFileBeingUploaded) {
		final String sessionId = request.getSession().getId(); // Will use it below
		UploadProgressRegistry.getInstance().abort(sessionId, nameOfFileBeingUploaded);
		
		// Remove the files in a separate thread after waiting for a few seconds
		final File filePath = getFilePath(request, mountingPoint, path);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {		Thread.sleep(3000);		} catch (InterruptedException e) {	} // Take time out.
				removeTemporaryUploadedFiles(filePath);
			}		
		};
		new Thread(runnable).start();
	}

	/**
	 * Deletes the temporary upload files from the given folder.
	 */
	protected void removeTemporaryUploadedFiles(final File filePath) {
		
		if ( filePath == null || !filePath.exists() ) // Something happened that made the file disappear
			return;
		
		// Select the temporary files by pattern
		FileNameFilter fileNameFilter = new FileNameFilter();
		fileNameFilter.setUseRegex(true);
		fileNameFilter.addIncludePattern(StringDecoder.decode(""));

		// Get all these files
		File [] uploadedFiles = filePath.listFiles(fileNameFilter);
		if ( uploadedFiles == null || uploadedFiles.length == 0 ) // No files to delete
			return;
		
		// Delete these files
		int count = 0;
		while ( count < uploadedFiles.length ) {
			uploadedFiles[count++].delete();
		}
	}


	/**
	 * Returns the note for a file, typically shown in a tool-tip while hovering above a file entry. Returns null if the file has no note.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param folder
	 * @param fileName
	 * @param emptyNote
	 * @return
	 */
	@Override
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String folder, String fileName, boolean emptyNote) {
		FileNoteHolder fileNote = null;

		if ( fileName != null && fileName.equalsIgnoreCase(StringDecoder.decode("")) ) {
			fileNote = new FileNoteHolder();
			fileNote.setNote(StringDecoder.decode(""));
			fileNote.setAuthor(StringDecoder.decode(""));
			fileNote.setCreatedOn(System.currentTimeMillis() - 24L * 3600000L);
			fileNote.setHTML(true);
			fileNote.setLastModifiedOn(System.currentTimeMillis());
		}
		return fileNote;
	}


	/**
	 * This method will be called for encryption and decryption password prompting.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param folderName
	 * @param fileName
	 * @param password
	 * @return true if the password is correct, false if the password is not correct.
	 */
	@Override
	public boolean verifyEncryptionPassword(HttpServletRequest request, String mountingPoint, String folderName, String fileName, String password) {
		if ( password != null && password.equals(StringDecoder.decode("")) ) {
			return true;
		}
		return false;
	}


	/**
	 * Returns the date information for a file entry. By default, its formatted last modified value of the file. You can return a user-friendly date
	 * information here such as: 5 minutes ago, yesterday, a week ago, three years ago, etc.
	 * 
	 * @param f
	 * @return
	 */
	protected String getFileDate(final File f) {
		if ( f == null )
			return FileUtil2.defaultDate();
		return FileUtil2.formatDate(f.lastModified());
	}


	/**
	 * Returns the actual physical location of the directory that is mounted at "mountingPoint"
	 * 
	 * @param mountingPoint
	 * @return
	 */
	protected File getAbsolutePathFromMountingPoint(HttpServletRequest request, String mountingPoint) {
		try {

			if ( mountingPoint.startsWith(StringDecoder.decode("")) )
				return new File(StringDecoder.decode("")).getCanonicalFile();

			if ( mountingPoint.startsWith(StringDecoder.decode("")) ) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}

			if ( mountingPoint.startsWith(StringDecoder.decode("")) ) {
				return new File(StringDecoder.decode("")).getCanonicalFile();
			}

		} catch (IOException e) {
		}
		return new File(StringDecoder.decode(""));
	}


	
	/**
	 * Called after files have been deleted. The default implementation does nothing.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param size2
	 *            Total size of the deleted items.
	 * @param totalCount
	 *            Number of items that were deleted.
	 */
	protected void notifyDeletion(HttpServletRequest request, String mountingPoint, long size2, int totalCount) {

	}

	/**
	 * Remembers the selected files in the session for a later paste.
	 */
	@Override
	public String cutOrCopy(boolean forCopying, HttpServletRequest request, String mountingPoint, String folderName, String[] names) throws AFEException {
		validateSession(request);

		if ( !checkForAccess(request, mountingPoint, 16) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, folderName) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, mountingPoint) ) {
			return blankValueM;
		}

		if ( names != null && names.length > 0 ) {
			for ( int i = 0; i < names.length; i++ ) {
				if ( !isFileNameKosher(request, names[i]) ) {
					return blankValueM;
				}
			}
		}

		// Check if any files are selected.
		if ( names == null || names.length == 0 )
			return StringDecoder.decode("");

		StringBuffer nonExistingFileNames = new StringBuffer();

		File folder = getFilePath(request, mountingPoint, folderName);

		String fullPath = folder.getAbsolutePath();
		CopyFileHolder copyFileNames = new CopyFileHolder(forCopying);
		if ( !fullPath.endsWith(FileUtil2.SEPARATOR) )
			fullPath += FileUtil2.SEPARATOR;
		for ( int i = 0; i < names.length; i++ ) {
			File f = new File(fullPath + names[i]);
			if ( f.exists() ) {
				copyFileNames.addASourceFile(f);
			} else {
				nonExistingFileNames.append(names[i]).append(StringDecoder.decode(""));
			}
		}
		if ( copyFileNames.getSourceFileNames().size() > 0 )
			request.getSession().setAttribute(blankValueA, copyFileNames);

		if ( nonExistingFileNames.length() > 0 ) {
			Auditor.getInstance().log(request, 14, nonExistingFileNames.toString());
			return nonExistingFileNames.toString();
		}

		if ( names.length == 1 )
			return StringDecoder.decode("");

		// Update audit trail
		if ( forCopying )
			Auditor.getInstance().log(request, 6, copyFileNames.toString());
		else
			Auditor.getInstance().log(request, 8, copyFileNames.toString());

		return names.length + StringDecoder.decode("");

	}

	/**
	 * The quota check may include, no of instances that a user is using up, storage space allocated to each user, files that have been uploaded to the
	 * server till date, etc. If any of that is being violated, we need to know about it.
	 * 
	 * @return true if the quota has been reached, false if OK to go on.
	 */
	protected boolean isQuotaReached(HttpServletRequest request, String mountingPoint) {
		return false;
	}

	/**
	 * Match the <code>mountingPoint</code> with the authorization settings. Returns true if the current operation is allowed, returns false if the
	 * operation is denied.
	 * 
	 * @param allowMask
	 *            What is allowed.
	 * @return True if allowed, false if denied.
	 */
	protected boolean checkForAccess(final HttpServletRequest request, final String _mountingPoint, final int allowMask) {
		
		if (_mountingPoint==null)
			return false;
		
		String mountingPoint = _mountingPoint;
		
		// Strip the trailing character from the mounting point.
		if ( mountingPoint.endsWith(StringDecoder.decode("")) ) {
			mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);
		}
		
		try {
			
			MountingPoint[] mps = getMountingPoints(request);
			if (mps == null)
				return false;
			for (int i = 0; i < mps.length; i++) {
				if (mps[i].getFriendlyName().equals(mountingPoint)) {
					return mps[i].isAllowed(allowMask);
				}
			}
			
		} catch (AFEException e) { }
		
		return false; // If there is an exception, deny access

	}

	/**
	 * Compresses the selected files into <code>zipFileName</code>. If the name starts with the temp prefix, the archive is created in the temporary
	 * location for a later download.
	 * 
	 * @return Null if everything is OK, otherwise the error message.
	 */
	@Override
	public String zipFiles(HttpServletRequest request, String strMountingPoint, String strCurrentLocation, String zipFileName, String[] namesOfFilesToZip)
			throws AFEException {
		validateSession(request);

		if ( !isFileNameKosher(request, strCurrentLocation) ) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + strCurrentLocation);
			return blankValueM;
		}
		if ( !isFileNameKosher(request, strMountingPoint) ) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + strCurrentLocation);
			return blankValueM;
		}

		File folder = getFilePath(request, strMountingPoint, strCurrentLocation);
		if ( !isFileNameKosher(request, folder.getPath()) ) {
			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + strCurrentLocation);
			return blankValueM;
		}

		// Check if the location exists on the file system
		if ( !folder.exists() )
			return StringDecoder.decode("");

		if ( namesOfFilesToZip != null && namesOfFilesToZip.length > 0 ) {
			for ( int i = 0; i < namesOfFilesToZip.length; i++ ) {
				if ( !isFileNameKosher(request, namesOfFilesToZip[i]) ) {
					Auditor.getInstance().log(request, 9,
							StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtil2.joinArray(namesOfFilesToZip, StringDecoder.decode("")));
					return blankValueM;
				}
			}
		}

		// ////////// Check if zipping to temp location or the current location
		if ( !(zipFileName.startsWith(TEMP_ZIP_FILE_PREFIX)) && !(this.checkForAccess(request, strMountingPoint, 64)) ) {
			return blankValueM;
		}

		boolean downloadingZipFile = false;
		if ( zipFileName.startsWith(TEMP_ZIP_FILE_PREFIX) ) {
			// The client download this zip file later. Keep it in temp location.
			downloadingZipFile = true;
			zipFileName = zipFileName.substring(TEMP_ZIP_FILE_PREFIX.length());
			handleMultipleFilesDownload(request, strMountingPoint, strCurrentLocation, namesOfFilesToZip);
		}
		// //////////////////////////////////////////

		if ( !isFileNameKosher(request, zipFileName) )
			return StringDecoder.decode("");

		if ( namesOfFilesToZip == null || namesOfFilesToZip.length == 0 )
			return StringDecoder.decode("");

		File outputFile;
		if ( downloadingZipFile ) {
			outputFile = new File(getTempFilePathForZippedFiles(),request.getSession().getId()+blankValueA + zipFileName);
		} else {
			outputFile = new File(folder, zipFileName);
		}

		boolean renameFolders=false;
		try {
			ArchiveUtil au = new ArchiveUtil(outputFile.getAbsolutePath(), true);
			au.setRelativePaths(true);
			
			File srcPath;
			if ( downloadingZipFile ) {
				srcPath = getPathAfterPreparation(request, strMountingPoint, folder, namesOfFilesToZip);
				if ( srcPath != folder ) {
					renameFolders = true;
				}
			} else {
				srcPath = folder;
			}
			au.setBasePath(srcPath.getAbsolutePath());

			for ( int i = 0; i < namesOfFilesToZip.length; i++ ) {
				File f = new File(srcPath, namesOfFilesToZip[i]);
				LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode(""));

				if ( f.isDirectory() ) {
					au.addFiles(f.getAbsolutePath(),new FilenameFilter() {
						@Override
						public boolean accept(File dir, String fileName) {
							// Skip the excluded file names
							if (fileName!=null && (fileName.equals(StringDecoder.decode(""))||fileName.equals(blankValueM))) 
								return false;
							return isFileAllowedToBeZipped(dir,fileName);
						}
					});
				} else {
					au.addFileEntry(f.getAbsolutePath()+FileUtil2.SEPARATOR);
				}
			}
			au.finishArchive();

			if ( renameFolders )
				FileUtil.deleteRecursively(srcPath);

			Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipFileName + StringDecoder.decode("") + FileUtil2.joinArray(namesOfFilesToZip, StringDecoder.decode("")));
			return null;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("");
		} 
	}

	/**
	 * Paste the files whose names have been cut or copied previously into <code>folder</code>. The outcome is stored in <code>fileOptions</code>: its
	 * file state and any message from the server.
	 * 
	 * @param fileOptions
	 * @param fileHolders
	 * @param folder
	 */
	protected void paste(final PasteOptions fileOptions, final CopyFileHolder fileHolders, final File folder) {

		// List of all the files that need to be pasted.
		List<File> cachedSourceFiles = fileHolders.getSourceFileNames();

		int fState;

		fState = fileOptions.getFileState();

		for ( int i = 0; i < cachedSourceFiles.size(); i++ ) {

			// Target file name to be copied by the same name in the target.
			File targetFile = new File(folder.getAbsolutePath() + FileUtil2.SEPARATOR + cachedSourceFiles.get(i).getName());
			PasteOptionsForOneFile optionsForCurrentFile = fileOptions.getFile(cachedSourceFiles.get(i).getName());

			if ( optionsForCurrentFile != null ) {

				if ( !targetFile.exists() ) { // The target file does not exist;
				// copy the source and remove the
				// source.
					try {
						LoggingFW.log(10000, blankValueM, StringDecoder.decode(""));

						if ( cachedSourceFiles.get(i).isDirectory() ) {
							FileUtil2.copyDirectory(cachedSourceFiles.get(i), targetFile, null, true);
							optionsForCurrentFile.setAction(4);
						} else {
							FileUtil2.copyFile(cachedSourceFiles.get(i), targetFile);
							optionsForCurrentFile.setAction(4);
						}

						LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + cachedSourceFiles.get(i).getAbsolutePath()
								+ StringDecoder.decode("") + targetFile.getAbsolutePath());

						if ( !fileHolders.isForCopy() )
							cachedSourceFiles.get(i).delete();

					} catch (IOException e) {
						fileOptions.appendMessageFromServer(e.getMessage());
					}
					continue;
				} else if ( targetFile.exists() && fState == 0 ) {
					// The target exists and nothing has been confirmed yet; ask the client.
					LoggingFW.log(10000, blankValueM, StringDecoder.decode(""));
					fileOptions.setFileState(2);
					continue;
				} else if ( targetFile.exists() && optionsForCurrentFile.getAction() == 2 ) {
					try {
						LoggingFW.log(10000, blankValueM, StringDecoder.decode(""));
						if ( !targetFile.equals(cachedSourceFiles.get(i)) ) {
							if ( cachedSourceFiles.get(i).isDirectory() ) {
								if ( targetFile.exists() )
									FileUtil.deleteRecursively(targetFile);
								FileUtil2.copyDirectory(cachedSourceFiles.get(i), targetFile, null, true);
								optionsForCurrentFile.setAction(4);
							} else {
								if ( targetFile.exists() )
									targetFile.delete();
								FileUtil2.copyFile(cachedSourceFiles.get(i), targetFile);
								optionsForCurrentFile.setAction(4);
							}
						} else {
							// targetFile is equal to the srcFile possibly
							// because the folders are the same.
							File newFileDestination = getNextCopy(targetFile);
							if ( cachedSourceFiles.get(i).isDirectory() ) {
								if ( newFileDestination.exists() )
									FileUtil.deleteRecursively(newFileDestination);
								FileUtil2.copyDirectory(cachedSourceFiles.get(i), newFileDestination, null, true);
								optionsForCurrentFile.setAction(4);
							} else {
								if ( newFileDestination.exists() )
									newFileDestination.delete();
								FileUtil2.copyFile(cachedSourceFiles.get(i), newFileDestination);
								optionsForCurrentFile.setAction(4);
							}
						}

						if ( !fileHolders.isForCopy() )
							cachedSourceFiles.get(i).delete();

					} catch (IOException e) {
						fileOptions.appendMessageFromServer(e.getMessage());
					}
					fileOptions.setFileState(1);
					continue;
				} else if ( targetFile.exists() && optionsForCurrentFile.getAction() == 3 ) {
					LoggingFW.log(10000, blankValueM, StringDecoder.decode(""));
					continue;
				} else if ( optionsForCurrentFile.getAction() == 0 ) {
				// The user selected nothing against this.
				LoggingFW.log(40000, blankValueM, StringDecoder.decode(""));
				continue;
			}

			} else {
				// No options were sent for this file; report a failure.
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				fileOptions.appendMessageFromServer(StringDecoder.decode(""));
				fileOptions.setFileState(3);
				break; // Get out of the for loop
			}

		}

		if ( fileOptions.getFileState() == 0 && fileOptions.getMessageFromServer().isEmpty() )
			fileOptions.setFileState(1);
	}


	/**
	 * Unzip the files in this archive. The target directory is created under the <code>folderName</code>
	 * 
	 * @param folderName
	 * @param archiveNameInBytes
	 * @return The message to show to the user.
	 * */
	@Override
	public String unzipFiles(HttpServletRequest request, String mountingPoint, String folderName, String archiveNameInBytes) throws AFEException {
		validateSession(request);

		File folder = getFilePath(request, mountingPoint, folderName);

		// Check if the location exists on the file system
		if ( !folder.exists() )
			return StringDecoder.decode("");

		// Check security
		if ( !checkForAccess(request, mountingPoint, 64) ) {
			return StringDecoder.decode("");
		}

		// Check the quota
		if ( isQuotaReached(request, mountingPoint) ) {
			return StringDecoder.decode("");
		}

		if ( !isFileNameKosher(request, folderName) || !isFileNameKosher(request, archiveNameInBytes) )
			return StringDecoder.decode("");

		if ( !isFileNameKosher(request, mountingPoint) )
			return StringDecoder.decode("");

		String zipFileLoc = folder.getAbsolutePath() + FileUtil2.SEPARATOR + archiveNameInBytes;

		try {
			int extracted = ArchiveUtil.extractArchive(zipFileLoc, folder.getAbsolutePath() + FileUtil2.SEPARATOR);
			Auditor.getInstance().log(request, 10, StringDecoder.decode("") + archiveNameInBytes);
			if ( extracted == 0 )
				return StringDecoder.decode("");
			if ( extracted != 1 )
				return StringDecoder.decode("") + extracted + StringDecoder.decode("");
			return StringDecoder.decode("");
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return StringDecoder.decode("") + archiveNameInBytes + StringDecoder.decode("");
		}
	}

	

	/**
	 * Return the location of a temporary location where the zipped files should be stored before they are downloaded by the client. Depending on the
	 * environment, you may have to change this.
	 */
	protected File getTempFilePathForZippedFiles() {
		File tmp = new File(StringDecoder.decode(""));
		if ( !tmp.exists() )
			tmp.mkdirs();
		return tmp;
	}
	
	/**
	 * Returns the absolute path to the <code>currentPath</code>. The <code>currentPath</code> is the relative folder underneath the
	 * <code>mountingPoint</code>. The mountingPoint is mapped to a physical location on the file system.
	 */
	@Override
	public File getFilePath(HttpServletRequest request, String mountingPoint, String currentPath) {

		if ( currentPath == null || currentPath.isEmpty() ) {
			return getAbsolutePathFromMountingPoint(request, mountingPoint);
		}

		if ( !isFileNameKosher(request, currentPath) )
			return new File(StringDecoder.decode(""));

		File mountRoot = getAbsolutePathFromMountingPoint(request, mountingPoint);
		if ( mountRoot.getPath().isEmpty() )	// a mounting point that did not resolve
			return new File(StringDecoder.decode(""));

		File folder = new File(mountRoot + currentPath);

		if ( !isFileNameKosher(request, folder.getPath()) )
			return new File(StringDecoder.decode(""));

		return folder;
	}

	@Override
	public String getLoggedInUserName(HttpServletRequest request) throws AFEException {
		return null;
	}

	/**
	 * Locks or releases a file.
	 * 
	 * @param request
	 *            User's request
	 * @param lock
	 *            Whether the file is being locked or released.
	 * @param mountingPoint
	 *            Top-most folder
	 * @param path
	 *            Full path to the file that needs locking.
	 * @param fileName
	 *            Name of the file
	 * @return Status of the operation
	 */
	@Override
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean lock, String mountingPoint, String path, String fileName) {

		LockFileStatus lfs = new LockFileStatus();

		if ( lock ) {
			lfs.setSuccess(true);
			lfs.setLocked(false);
			lfs.setMessage(StringDecoder.decode(""));
			return lfs;
		}

		lfs.setSuccess(true);
		lfs.setLocked(true);
		lfs.setMessage(StringDecoder.decode(""));
		return lfs;
	}

	/**
	 * Deletes the selected files and folders.
	 * 
	 * @return Null if everything was deleted, otherwise the error message.
	 */
	@Override
	public String deleteFile(HttpServletRequest request, String mountingPoint, String folderName, String[] names) throws AFEException {
		validateSession(request);

		if ( !checkForAccess(request, mountingPoint, 4) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, folderName) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, mountingPoint) ) {
			return blankValueM;
		}

		if ( names != null && names.length > 0 ) {
			for ( int i = 0; i < names.length; i++ ) {
				if ( !isFileNameKosher(request, names[i]) ) {
					return blankValueM;
				}
			}
		}

		if ( names == null || names.length == 0 )
			return StringDecoder.decode("");

		int totalCount = names.length;
		long deletedSize = 0L;
		int deletedCount = 0;
		int failedCount = 0;
		for ( int i = 0; i < totalCount; i++ ) {
			File f = new File(getFilePath(request, mountingPoint, folderName), names[i]);
			LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + f.getAbsolutePath());
			if ( f.isDirectory() ) {
				FlaggedEntry result = deleteActualFile(request, mountingPoint, f);
				if ( result == null ) {
					failedCount++;
				} else {
					deletedSize += result.getTotalSize();
					deletedCount += result.getDirCount();
				}
			} else {
				FlaggedEntry result = deleteActualFile(request, mountingPoint, f);
				if ( result != null && result.getDirCount() > 0 ) {
					deletedCount++;
					deletedSize += result.getTotalSize();
				} else {
					failedCount++;
				}
			}
		}

		notifyDeletion(request, mountingPoint, deletedSize, deletedCount);

		String suffix = StringDecoder.decode("");
		if ( failedCount == 1 )
			return StringDecoder.decode("") + suffix;

		if ( failedCount > 1 )
			return StringDecoder.decode("") + failedCount + StringDecoder.decode("") + totalCount + StringDecoder.decode("") + suffix;

		FileUtil2.joinArray(names, StringDecoder.decode(""));
		Auditor.getInstance().log(request, 4, FileUtil2.joinArray(names, StringDecoder.decode("")));
		return null;
	}

	/**
	 * Called when the application is being shut down. The default implementation does nothing.
	 */
	@Override
	public void decommission() {

	}

	/**
	 * Verify that the file name is acceptable.
	 * 
	 * @param path
	 * @return
	 */
	protected boolean isFileNameKosher(final HttpServletRequest request, final String path) {

		if ( path == null )
			return true;

		// Convert the first $ to /
		int indexOfDollar;
		if ( (indexOfDollar = path.indexOf('$')) >= 0 ) {
			char[] dat = path.toCharArray();
			dat[indexOfDollar] = '/';
			return FileUtil2.isKosherPath(new String(dat));
		}

		return FileUtil2.isKosherPath(path);
	}

	/**
	 * Returns the absolute path to the file described by the <code>mountingPoint</code>, <code>path</code> and <code>fileName</code>.
	 */
	public File getAbsolutePathFromMountingPointAndPath(HttpServletRequest request, String mountingPoint, String path, String fileName) {
		if ( !isFileNameKosher(request, path) )
			return null;
		if ( !isFileNameKosher(request, mountingPoint) )
			return null;
		File realMP = getAbsolutePathFromMountingPoint(request, mountingPoint);
		File realPath = new File(realMP, path);
		return new File(realPath, fileName);
	}

	/**
	 * Returns the folder from which the files in <code>namesOfFilesToZip</code> are zipped. A sub-class may prepare a new folder containing these files
	 * and return it; such a folder is deleted after zipping.
	 * 
	 * <br/>
	 * By default, this method returns the <code>path</code> that was passed in.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param path
	 *            Full path to the topLevel folder that contains the namesOfFilesToZip.
	 * @param namesOfFilesToZip
	 *            List of names of files to zip.
	 * @return The path to the folder that can be zipped.
	 */
	protected File getPathAfterPreparation(final HttpServletRequest request, final String mountingPoint, final File path, final String[] namesOfFilesToZip) {
		return path;
	}

	/**
	 * Returns the image shown for a file, based on its extension.
	 * 
	 * @param f
	 * @param level
	 * @return
	 */
	protected String getImagePath(final File f, final int level) {
		if ( f == null || f.isDirectory() )
			return StringDecoder.decode("");
		
		String ext = getFileExtension(f);
		File imageFile = new File(StringDecoder.decode("")+ext.toLowerCase()+StringDecoder.decode(""));
		if ( imageFile.exists() )
			return StringDecoder.decode("")+imageFile.getName();
		
		return StringDecoder.decode("");
	}


	/**
	 * Return the file type based on the file extension.
	 * 
	 * @param f
	 * @return
	 */
	protected String getFileType(final File f) {
		if ( f == null || f.isDirectory() )
			return blankValueM;
		

		String fName;
		if ( (fName = getFileExtension(f)).isEmpty() )
			return blankValueM;

		return fName + StringDecoder.decode("");
	}

	/**
	 * Deletes a file or a folder with its contents.
	 * 
	 * @return The number and size of deleted items.
	 */
	protected FlaggedEntry deleteActualFile(HttpServletRequest request, String mountingPoint, File file) {
		if ( file.isDirectory() ) {
			return FileUtil.deleteFiltered(file, (FileFilter) null);
		}
		FlaggedEntry result = new FlaggedEntry(1, file.length());
		result.setFlagged(true);
		if ( !file.delete() ) {
			result.setTotalSize(0L);
			result.setDirCount(0);
		}
		return result;
	}

	/**
	 * Returns a target file for pasting a file onto itself, or null if none was found.
	 */
	protected File getNextCopy(File file) {
		if ( !file.exists() )
			return file;
		new File(file.getParent(), file.getName());
		for ( int i = 0; i < 100; i++ ) {
			File candidate = new File(file.getParent(), StringDecoder.decode("") + file.getName());
			if ( !candidate.exists() )
				return candidate;
		}
		return null;
	}

	/**
	 * Paste the files that were cut or copied previously into <code>folderName</code>. The <code>fileOptions</code> is null the first time the
	 * paste is requested at this location.
	 */
	@Override
	public PasteOptions paste(HttpServletRequest request, String mountingPoint, String folderName, PasteOptions fileOptions) throws AFEException {
		validateSession(request);

		if ( !isFileNameKosher(request, folderName) ) {
			PasteOptions failedOptions = new PasteOptions();
			failedOptions.setFileState(3);
			failedOptions.setMessageFromServer(blankValueM);
			return failedOptions;
		}

		if ( !isFileNameKosher(request, mountingPoint) ) {
			PasteOptions failedOptions = new PasteOptions();
			failedOptions.setFileState(3);
			failedOptions.setMessageFromServer(blankValueM);
			return failedOptions;
		}

		if ( !checkForAccess(request, mountingPoint, 16) ) {
			PasteOptions failedOptions = new PasteOptions();
			failedOptions.setFileState(3);
			failedOptions.setMessageFromServer(blankValueM);
			return failedOptions;
		}

		if ( isQuotaReached(request, mountingPoint) ) {
			PasteOptions failedOptions = new PasteOptions();
			failedOptions.setFileState(3);
			failedOptions.setMessageFromServer(blankValueM);
			return failedOptions;
		}

		CopyFileHolder copyFileNames = (CopyFileHolder) request.getSession().getAttribute(blankValueA);
		if ( copyFileNames == null ) {
			PasteOptions failedOptions = new PasteOptions();
			failedOptions.setFileState(3);
			failedOptions.setMessageFromServer(StringDecoder.decode(""));
			return failedOptions;
		}

		if ( fileOptions == null ) {
			PasteOptions newOptions = new PasteOptions();
			fillFileOptions(newOptions, copyFileNames.getSourceFileNames());
			paste(newOptions, copyFileNames, getFilePath(request, mountingPoint, folderName));
			Auditor.getInstance().log(request, 7, copyFileNames.toString());
			return newOptions;
		}

		paste(fileOptions, copyFileNames, getFilePath(request, mountingPoint, folderName));
		Auditor.getInstance().log(request, 7, copyFileNames.toString());
		return fileOptions;
	}

	/**
	 * Returns the list of all the files whose name match the filter, and whose content contains one of the words listed in the CSV contentPattern
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param folderName
	 * @param fileNameFilters
	 * @param contentPattern
	 * @param startValue
	 * @param endValue
	 * @return
	 */
	protected FileHolder[] searchFilesWithContent(HttpServletRequest request, String mountingPoint, String folderName, String fileNameFilters,
			String contentPattern, long startValue, long endValue) {
		return null;
	}
	
	/**
	 * Fill the file options in.
	 * 
	 * @param fileOptions
	 * @param sourceFileNames
	 */
	protected void fillFileOptions(PasteOptions fileOptions, List<File> sourceFileNames) {
		PasteOptionsForOneFile[] multiFileOptions = new PasteOptionsForOneFile[sourceFileNames.size()];
		for ( int i = 0; i < sourceFileNames.size(); i++ ) {
			multiFileOptions[i] = new PasteOptionsForOneFile();
			multiFileOptions[i].setFileName((sourceFileNames.get(i)).getName());
		}
		fileOptions.setFiles(multiFileOptions);
	}

	@Override
	public FolderHolder[] getFolders(HttpServletRequest request, String mountingPoint, String folderName) throws AFEException {

		validateSession(request);

		if ( !isFileNameKosher(request, folderName) ) {
			return null;
		}

		if ( !isFileNameKosher(request, mountingPoint) )
			return null;

		File folder = getFilePath(request, mountingPoint, folderName);

		if ( !isFileNameKosher(request, folder.getPath()) ) {
			return null;
		}

		if ( folder.exists() && folder.isDirectory() ) {
			LoggingFW.log(10000, blankValueM, StringDecoder.decode("") + folder.getAbsolutePath());
			File[] files = folder.listFiles(new FileFilter() {

				@Override
				public boolean accept(File path) {
					return path.isDirectory(); // Grab only the folders
				}
			});

			if ( files == null )
				return null;

			List<FolderHolder> fileHolders = new ArrayList<FolderHolder>(files.length);
			for ( int i = 0; i < files.length; i++ ) {
				FolderHolder fileHolder = new FolderHolder();
				fileHolder.setName(files[i].getName());
				fileHolders.add(fileHolder);
			}

			// Sort result set
			Collections.sort(fileHolders);
			Auditor.getInstance().log(request, 15, folder.getPath());
			return fileHolders.toArray(new FolderHolder[0]);
		} else {
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + folder.getPath());
			LoggingFW.log(30000, this, StringDecoder.decode("") + folderName);
		}

		return null;
	}


	protected FileHolder[] searchFiles(HttpServletRequest request, String mountingPoint, String folderName, String nameFilters, long startValue,
			long endValue) {

		File folder = getFilePath(request, mountingPoint, folderName);
		FilenameFilter ff = getFileFilter(request, mountingPoint, folderName, folder, nameFilters);

		List<File> fileList = new ArrayList<File>();

		FileUtil2.collectFiles(folder, ff, startValue, endValue, fileList);

		if ( fileList.size() == 0 )
			return null;

		request.getSession().setAttribute(SV_FILES_AFTER_SEARCH_RESULTS, fileList);

		return getFileHoldersForOneFolder(request, folderName, fileList, folder);
	}

	/**
	 * Synchronize the source and the destination, based on the <code>filters</code>.
	 * 
	 * @param request
	 * @param localPathName
	 * @param targetPathName
	 * @param direction
	 * @param filters
	 * @return
	 */
	@Override
	public String synchronizeFiles(HttpServletRequest request, String[] localPathName, String targetPathName, String direction, String[] filters) {
		System.out.println(filters[0] + StringDecoder.decode("") + localPathName[0] + StringDecoder.decode("") + targetPathName + StringDecoder.decode("")
				+ direction + StringDecoder.decode(""));
		return null;
	}


	/**
	 * Generates a public link for the selected files.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param currentLocation
	 * @param namesOfFilesToSend
	 * @param allowUploading
	 * @param autoDeleteDays
	 * @param dummy
	 * @param assignedPassword
	 * @param emailTo
	 * @param emailFrom
	 * @param subject
	 * @param optionPtyDescText
	 * @param optionArchiveName
	 * @param autoDeletedAfterDownload
	 * @return
	 */
	@Override
	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String currentLocation, String[] namesOfFilesToSend, boolean allowUploading, int autoDeleteDays,boolean dummy,
			String assignedPassword, String emailTo, String emailFrom, String subject, String optionPtyDescText, String optionArchiveName,
			boolean autoDeletedAfterDownload) {

		try {
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
		}

		String requestId = StringDecoder.decode("");

		return StringDecoder.decode("") + emailTo + StringDecoder.decode("") + autoDeleteDays + StringDecoder.decode("") + StringDecoder.decode("")
				+ requestId + StringDecoder.decode("") + requestId + StringDecoder.decode("");
	}

	/*
	 * Returns the list of all the files that match the filter in the current folder.
	 */
	@Override
	public SpecialFileHolder searchFiles(HttpServletRequest request, String mountingPoint, String currentLocationParam, String nameFilters,
			String fileContentPattern, long startPointInBytes, long widthInBytes) {

		String currentLocation = currentLocationParam;
		if ( currentLocation == null )
			currentLocation = blankValueM;

		SpecialFileHolder result = new SpecialFileHolder();
		result.setNodeName(blankValueM);
		result.setNodeText(StringDecoder.decode(""));

		if ( fileContentPattern != null && !fileContentPattern.isEmpty() )
			result.setFileHolders(searchFilesWithContent(request, mountingPoint, currentLocation, nameFilters, fileContentPattern, startPointInBytes,
					widthInBytes));
		else {
			result.setFileHolders(searchFiles(request, mountingPoint, currentLocation, nameFilters, startPointInBytes, widthInBytes));

			List<File> containerList = (List<File>) request.getSession().getAttribute(SV_FILES_AFTER_SEARCH_RESULTS);
			if ( containerList != null ) {
				result.setResultCount(containerList.size());
			}
		}

		return result;
	}

	protected void addFolderToGoToParent(String folderName, int level, List<FileHolder> fileHolders) {
		if ( !folderName.isEmpty() && !folderName.equals(blankValueF) && !folderName.equals(StringDecoder.decode("")) ) {
			FileHolder fileHolder = new FileHolder();
			fileHolder.setName(blankValueF);
			fileHolder.setFileType(getFileType(null));
			fileHolder.setImagePath(getImagePath(null,level));
			fileHolder.setModifiedDate(getFileDate(null));
			fileHolder.setPath(folderName);
			fileHolder.setModifiedDataAsLong(System.currentTimeMillis());
			fileHolder.setDirectory(true);
			fileHolder.setSize(StringDecoder.decode(""));
			fileHolder.setSizeInBytes(0);
			fileHolders.add(fileHolder);
		}
	}


	/**
	 * Get the file extension of the specified file.
	 * 
	 * @param f
	 * @return
	 */
	protected String getFileExtension(File f) {
		String fName = f.getName();
		int pos = fName.lastIndexOf('.');

		if ( pos == -1 )
			return blankValueM;

		return fName.substring(pos + 1).toLowerCase();
	}

	/**
	 * Called before the selected files are zipped for a download.
	 */
	protected void handleMultipleFilesDownload(HttpServletRequest request, String mountingPoint, String strCurrentLocation, String[] namesOfFilesToZip) {
	}

	/**
	 * Returns true if the location is a special location whose files are served by getFilesForSpecialLocations.
	 * 
	 * @param mountingPoint
	 * @param currentLocation
	 * @return
	 */
	protected boolean isSpecialLocation(String mountingPoint, String currentLocation) {
		if ( currentLocation != null && (currentLocation.startsWith(StringDecoder.decode("")) || currentLocation.startsWith(blankValueM)) )
			return true;
		return false;
	}

	/*
	 * Returns the file flag associated with this file. Override it in a sub-class to return one that means something.
	 */
	protected int getFileFlag(HttpServletRequest request, File f) {
		return 0;
	}

	@Override
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String mountingPoint, String path, String fileName) {
		FileVersionHolder fileVersionHolder = new FileVersionHolder();
		fileVersionHolder.setFileName(fileName);
		VersionedFile[] versionedFileHolders;
		if ( fileName.startsWith(StringDecoder.decode("")) ) {
			fileVersionHolder.setTotalFiles(10);
			versionedFileHolders = new VersionedFile[10];
			fileVersionHolder.setEncrypted(true);
		} else {
			fileVersionHolder.setTotalFiles(3);
			versionedFileHolders = new VersionedFile[3];
		}

		versionedFileHolders[0] = new VersionedFile(Integer.MAX_VALUE, StringDecoder.decode(""), StringDecoder.decode(""));

		versionedFileHolders[1] = new VersionedFile(15, StringDecoder.decode(""), StringDecoder.decode(""));
		versionedFileHolders[2] = new VersionedFile(14, StringDecoder.decode(""), StringDecoder.decode(""));
		if ( fileName.startsWith(StringDecoder.decode("")) ) {
			versionedFileHolders[3] = new VersionedFile(13, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[4] = new VersionedFile(12, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[5] = new VersionedFile(11, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[6] = new VersionedFile(10, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[7] = new VersionedFile(9, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[8] = new VersionedFile(8, StringDecoder.decode(""), StringDecoder.decode(""));
			versionedFileHolders[9] = new VersionedFile(7, StringDecoder.decode(""), StringDecoder.decode(""));
		}
		fileVersionHolder.setFiles(versionedFileHolders);
		return fileVersionHolder;
	}


	/**
	 * Returns the file holders for the files in <code>fileList</code>, relative to <code>folder</code>. Files deeper below the folder are represented
	 * by their ancestor directly below it.
	 * 
	 * @param request
	 * @param folderName
	 *            The folder relative to the mounting point.
	 * @param fileList
	 *            List of file system object on which the result set is to be formed.
	 * @return Result set of file holders.
	 */
	protected FileHolder[] getFileHoldersForOneFolder(HttpServletRequest request, String folderName, List<File> fileList, File folder) {
		List<FileHolder> fileHolders = new ArrayList<FileHolder>();
		Set<File> foldersSent = new HashSet<File>();
		int level = request.getAttribute(StringDecoder.decode("")) == null ? 0 : FileUtil2.parseIntOrDefault((String)request.getAttribute(StringDecoder.decode("")), 0);
		boolean isDirectory;
		for ( File f : fileList ) {
			if ( f.getParentFile() != null ) {
				int flag = FileUtil2.ancestorDepth(f, folder);
				if ( flag == -1 ) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + folder);
					continue;
				}
				if ( flag > 0 ) {
					f = FileUtil2.getAncestor(f, flag - 1);
					if ( foldersSent.contains(f) )
						continue;
					foldersSent.add(f);
				}

				FileHolder fileHolder = new FileHolder();
				isDirectory = f.isDirectory();
				fileHolder.setName(f.getName());
				fileHolder.setFileType(getFileType(f));
				fileHolder.setImagePath(getImagePath(f,level));
				fileHolder.setModifiedDate(getFileDate(f));
				fileHolder.setPath(folderName);
				fileHolder.setModifiedDataAsLong(f.lastModified());
				fileHolder.setDirectory(isDirectory);
				if ( isDirectory ) {
					fileHolder.setSize(StringDecoder.decode(""));
					fileHolder.setSizeInBytes(0);
				} else {
					fileHolder.setSizeInBytes(f.length());
					fileHolder.setSize(getFileSize(f));
					fileHolder.setFlags(getFileFlag(request, f));
				}
				fileHolders.add(fileHolder);
			}
		}

		// Sort result set
		Collections.sort(fileHolders);

		return fileHolders.toArray(new FileHolder[0]);

	}

	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String mountingPoint, String currentLocation, String[] namesOfFilesToSend,
			boolean allowUploading, int autoDeleteDays, boolean dummy,String assignedPassword, String emailTo, String emailFrom, String subject, String optionPtyDescText,
			String optionArchiveName, boolean autoDeletedAfterDownload) {
		String urlString = StringDecoder.decode("");
		PublicLinkMeta publicLinkMeta = new PublicLinkMeta();
		publicLinkMeta.setUrl(urlString);
		publicLinkMeta.setMessage(StringDecoder.decode(""));
		publicLinkMeta.setErrorMessage(StringDecoder.decode(""));
		if ( autoDeleteDays <= 0 ){
			
			publicLinkMeta.setExpiresOn(0);// time based expiry is not needed here
			return publicLinkMeta;
		}
			
		publicLinkMeta.setExpiresOn(System.currentTimeMillis()+24*3600000L*autoDeleteDays);// The date on which this link expires.
		return publicLinkMeta;
	}

	/**
	 * This method is called to set the note of a file. The default implementation does nothing.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param currentPath
	 * @param fileName
	 * @param note
	 * @return
	 */
	@Override
	public String setFileNote(HttpServletRequest request, String mountingPoint, String currentPath, String fileName, String note) {
		return null;
	}

	@Override
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder holder = new ConfigParamHolder();
		
		// Holds the URLs
		holder.setUploadUrl(StringDecoder.decode(""));
		holder.setDownloadUrl(StringDecoder.decode(""));
		holder.setPreviewUrl(StringDecoder.decode(""));
		
		// The default subjects for the user
		holder.setDefaultSubjectUpload(StringDecoder.decode(""));
		holder.setDefaultSubjectDownload(StringDecoder.decode(""));
		
		// Set values for properties 
		holder.setUsageTip(StringDecoder.decode(""));

		// What's allowed and what's restricted
		holder.setAllowFileNote(true);
		holder.setAllowDragDropUpload(true);
		holder.setQuestionBeforeDownload(false);
		holder.setAllowSearching(true);
		holder.setAllowSearchingContents(false);
		holder.setTopLevelFolders(new String[]{StringDecoder.decode("")});
		holder.setFileLockingEnabled(true);
		holder.setAllowSynchronization(true);
		return holder;
	}

	/**
	 * Renames <code>oldName</code> to <code>newName</code> inside <code>folderName</code>.
	 * 
	 * @return The message to show to the user.
	 */
	@Override
	public String rename(HttpServletRequest request, String mountingPoint, String folderName, String oldName, String newName) throws AFEException {
		validateSession(request);

		if ( !checkForAccess(request, mountingPoint, 8) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, folderName) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, mountingPoint) ) {
			return blankValueM;
		}

		if ( !isFileNameKosher(request, oldName) || !isFileNameKosher(request, newName) )
			return blankValueM;

		File folder = getFilePath(request, mountingPoint, folderName);
		File source = new File(folder, oldName);
		File target = new File(folder, newName);

		if ( source.equals(target) ) {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}

		if ( target.exists() ) {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}

		if ( !source.exists() ) {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return StringDecoder.decode("");
		}

		if ( source.renameTo(target) ) {
			Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
			return blankValueM;
		}

		Auditor.getInstance().log(request, 5, StringDecoder.decode("") + oldName + StringDecoder.decode("") + newName);
		return StringDecoder.decode("");
	}


	/*
	 * Returns true if a file can be added to the archive. Default implementation accepts all files.
	 */
	protected boolean isFileAllowedToBeZipped(File folder, String fileName) {
		return true;
	}


	/**
	 * Returns the formatted size of the file.
	 * 
	 * @param f
	 * @return Formatted size
	 */
	protected String getFileSize(final File f) {
		return FileUtil2.formatSize(f.length());
	}
	
	/**
	 * Returns the files for a special location, taken from the search results kept in the session.
	 * 
	 * @param request
	 * @param mountingPoint
	 * @param path
	 *            The path that represents a special location.
	 * @param fileFilter
	 * @return List of files for this location.
	 */
	protected FileHolder[] getFilesForSpecialLocations(HttpServletRequest request, String mountingPoint, String path, String fileFilter) throws AFEException {
		File file;
		if ( path.startsWith(StringDecoder.decode("")) ) {
			path = path.substring(blankValueM.length() + 1);
		} else {
			if ( path.startsWith(blankValueM) )
				path = path.substring(blankValueM.length());
		}
		file = getFilePath(request, mountingPoint, path);

		List<File> fileList = (List<File>) request.getSession().getAttribute(SV_FILES_AFTER_SEARCH_RESULTS);

		return getFileHoldersForOneFolder(request, path, fileList, file);
	}

	protected FilenameFilter getFileFilter(HttpServletRequest request, String mountingPoint,String path, File file, String filters) {
		if ( filters!=null && filters.length()>0 ) {
			LdapSettings ldapSettings = new LdapSettings();
			return ldapSettings.createDefaultFilter(filters);
		}
		return null;
	}

}
