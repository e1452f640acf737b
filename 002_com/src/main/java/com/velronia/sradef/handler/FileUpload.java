/*
 * Receives multipart uploads for a page request, saves each file part under a target folder and
 * reports the result through request attributes and a JSP. handle either shows the upload form or
 * runs the upload. forwardFileList resolves the folder through getUploadPath and calls
 * uploadFiles. uploadFiles parses the request with ServletUploader, registers a FileUploadStatus
 * so progress can be polled by session, and writes each part after checking that its path stays
 * inside the folder. Subclasses can rename or refuse files through createUploadFile and act on
 * saved files in fileUploadCompleted.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.MultipartUtils.UploadAbortedException;
import com.velronia.commons.fileupload.ServletUploader;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.FileInfo;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.web2.MediaTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FileUpload extends RequestHelper implements MediaTypes {
	/**
	 * Log tag for upload messages. fileDeniedAttr and checkedOutAttr below are sentinel file names
	 * that a createUploadFile override returns to skip writing.
	 */
	protected final static String uploadTag = "FileUpload";
	/**
	 * Request attribute holding a Long byte limit for the whole request; any other type makes the
	 * cast in uploadFiles throw ClassCastException.
	 */
	public final static String maxUploadSizeAttr = "max.upload.size.in.bytes";

	protected final static String fileDeniedAttr = "__FILENAME_DENIED_BY_RULES";
	protected final static String checkedOutAttr = "__ALREADY_CHECKED_OUT";

	public List<FileInfo> uploadFiles(HttpServletRequest request,
			String type, String topLevelPath, String folder,
			Map<String, String> formFields) throws VelroniaException {
		// A null folder is treated as no subfolder, which covers forwardFileList passing an absent
		// parameter.
		if (folder == null) folder = "";
		if (folder.length() > 0) {
			String basePath = topLevelPath;
			// callers that name the whole folder pass no top level path: there is no base to stay inside
			folder = folder + "";
			// The folder is appended by plain string concatenation, so topLevelPath must already
			// end with a separator.
			topLevelPath = topLevelPath + folder;
			// Canonical paths resolve dot-dot segments. Example: base /up/ with folder ../x
			// resolves to /x, which is outside /up, so the upload is refused with null.
			if (basePath.length() > 0 && !isInsideDirectory(new File(basePath), new File(topLevelPath))) {
				LoggingFW.log(40000, uploadTag, "Upload folder is outside of the upload directory: " + folder);
				return null;
			}
		}

		File f = new File(topLevelPath);
		// Only the last path level is created and the result is not checked; if the folder is
		// still missing, later writes fail and are logged per item.
		if (!f.exists()) f.mkdir();

		ServletUploader upload = new ServletUploader();

		// Set the size limit for this individual upload
		if (request.getAttribute(maxUploadSizeAttr) != null) {
			long max = ((Long) request.getAttribute(maxUploadSizeAttr)).longValue();
			upload.setSizeMax(max);
		} else {
			// Without the request attribute, the fixed value -4 is passed to setSizeMax.
			upload.setSizeMax(-4L);
		}

		/*
		 * maximum size that will be stored in memory
		 */

		upload.setFileSizeMax(500000);

		/*
		 * the location for saving data that is larger than the size threshold
		 */

		if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// By default temporary data goes to the target folder; a matching system property
			// skips this.
			upload.setFilePath(topLevelPath);
		}

		// Override the defaults
		if (System.getProperty(StringDecoder.decode("")) != null) {
			LoggingFW.log(10000, uploadTag, StringDecoder.decode("")
					+ System.getProperty(StringDecoder.decode("")));
			// Runs after the block above, so an explicit property overrides the target-folder
			// choice.
			upload.setFilePath(System.getProperty(StringDecoder.decode("")));

		}

		// Keep track of the files that are uploaded
		List list = new ArrayList(10);

		FileUploadStatus progress = new FileUploadStatus(false);
		// Registered before parsing so pollers can find progress by session id while parts arrive.
		// The content length is -1 when the client did not send one.
		progress.setSessionId(request.getSession().getId());
		progress.setTotalBytes(request.getContentLengthLong());
		UploadProgressRegistry.getInstance().add(progress);
		try {

			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();

			// process the uploaded items
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				// A failure inside one item is caught below and logged, and the next item is
				// processed.
				if (item == null) continue;
				try {
					// Empty file parts are skipped silently; form fields are copied only when a
					// map was supplied.
					if (!item.isFormField() && item.getSize() > 0) {
						StringBuffer status = new StringBuffer();
						LoggingFW.log(10000, uploadTag, StringDecoder.decode("")+ item.getName() + StringDecoder.decode("") + item.getSize());
						File tempFile = createUploadFile(topLevelPath, item.getName(), type, status);
						// With the default createUploadFile, getName drops any directory part of
						// the client name. The containment check below also covers overrides.
						String savedPath = topLevelPath + tempFile.getName();
						File savedFile = new File(savedPath);
						// Example: base /up/ with client name .. gives /up/.., whose canonical
						// path is the parent of /up. That fails both tests, so the item is
						// skipped.
						if (!isInsideDirectory(new File(topLevelPath), savedFile)) {
							LoggingFW.log(40000, uploadTag, "Upload file name is outside of the upload directory: " + item.getName());
							continue;
						}
						// Do not upload the files that have already been checked out
						// or that are denied by rules
						if (tempFile.getName().equals(checkedOutAttr) || tempFile.getName().equals(fileDeniedAttr)) {
							// Record why the file was not uploaded
							progress.setMessage(status.toString());

							// Refused files are not written, yet fileUploadCompleted and the
							// result list below still receive the sentinel path.
							FileUtil2.sleep(2000);
						} else {
							// Write the physical file
							item.write(savedFile);
						}

						try {
							LoggingFW.log(10000, uploadTag, item.getName() + StringDecoder.decode("") + savedFile);
							// Any Throwable from the hook is logged and ignored, so the item is
							// still listed.
							fileUploadCompleted(savedFile);
						} catch (Throwable t) {
							LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
						}

						// Mark the upload of this file as complete
						progress.setFileName(item.getName());

						// Read after setFileName; the comment becomes the title of the FileInfo
						// added below.
						String msg = progress.getComment();

						// create an ImageFile and add it to list
						if (!extractImages(type, savedPath, topLevelPath, folder, list, request)) {
							FileInfo image = new FileInfo(savedPath);
							image.setContentType(getUploadPath(type, false, request) + folder + tempFile.getName());
							image.setTitle(msg);
							list.add(image);
						}

					} else if (item.isFormField() && formFields != null) {
						// Process a regular form field
						String fieldName = item.getFieldName();
						String fieldValue = item.getString();

						formFields.put(fieldName, fieldValue);
					}
				} catch (Exception e) {
					LoggingFW.log(40000, uploadTag, StringDecoder.decode("") + e.getMessage());
				}

			} // looping through html file fields

		} catch (UploadAbortedException ua) {
			LoggingFW.log(40000, this,
					StringDecoder.decode(""));
			progress.setMessage(StringDecoder.decode(""));
			// An aborted upload reaches the caller as a VelroniaException, while the finally block
			// still marks the progress done.
			throw new VelroniaException(
					StringDecoder.decode(""),
				1000005);
		} catch (FileUploadException upe) {

			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ upe.getMessage());

			// Parse failures return null, which forwardFileList reports as an error.
			return null;

		} finally {
			// Runs on every exit, including exceptions, so the registered status always ends in
			// the done state.
			progress.setState(FileUploadStatus.FileUploadState.done);
		}

		return list;
	}

	/**
	 * Called after an uploaded file has been handled. Subclasses may override
	 * this method to perform additional work on the file.
	 * @param savedFile the file the upload was saved to
	 */
	protected void fileUploadCompleted(File savedFile) {
	}

	/**
	 * Adding the separator before startsWith stops a sibling such as /up2 from passing for base
	 * /up. A path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File target) {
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
	 * Create the physical file for the given upload. <b>NOTE</b>: If the file
	 * does not need to be uploaded, return an instance of 'File' named with
	 * one of the special tokens giving the reason for ignoring the file.
	 * 
	 * @param topLevelPath the top level path the uploaded files are saved in
	 * 
	 * @param origFileName The original filename, which comes from the request
	 * object
	 * 
	 * @param type Type of the object image, dnload etc.
	 * 
	 * @param status to provide status on the operation
	 * 
	 * @return a file whose name is used to build the path of the saved file.
	 * If its name is neither 'checkedOutAttr' nor 'fileDeniedAttr', the upload
	 * is written to disk. Otherwise the status is stored and the upload is
	 * not written.
	 */
	protected File createUploadFile(String topLevelPath, String origFileName, String type, StringBuffer status) {
		// The default accepts every file under its client-supplied name.
		return new File(origFileName);
	}

	/**
	 * Returns the storage directory for the given type, inside the folder of
	 * the given profile if a profile name is supplied.
	 */
	public String getUploadPathForAnySite(String type, String profileName) {
		// A non-empty profile name always selects the profile folder: image goes to resources and
		// every other type to dnload.
		String base = StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");
		if (profileName != null && profileName.length() > 0) {
			if (type.equals("image")) {
				return base + "profiles" + "" + profileName + "" + "resources/";
			}
			return base + "profiles" + "" + profileName + "" + "dnload/";
		}
		if (type.equals("image")) {
			// Without a profile, images go to a folder named by an AppConfig value.
			return base + AppConfig.getInstance().getStringValue(StringDecoder.decode("")) + StringDecoder.decode("");
		}
		return base + "dnload/";
	}

	
	protected boolean extractImages(String type, String origFileName, String topLevelPath, String folder, List<FileInfo> list, HttpServletRequest request) {
		// Handles only image uploads whose lowercased name ends with the checked suffix.
		// Everything else returns false, so the caller lists the file itself.
		if (!type.equals("image") || !origFileName.toLowerCase().endsWith(StringDecoder.decode(""))) return false;

		try {
			List<String> vect = new ArrayList(10);

			// Fills vect with the paths of the extracted entries; null is passed as the third
			// argument.
			ArchiveUtil.extractMatching(origFileName, topLevelPath, null, vect);

			for (int i=0; i<vect.size(); i++) {
				File f = new File(vect.get(i));	
				FileInfo image = new FileInfo(f.getAbsolutePath());				
				image.setContentType(getUploadPath(type, false, request) + folder + f.getName());
				list.add(image);
			}

			File f = new File(origFileName);
			// The archive is deleted only after all entries are listed; the delete result is not
			// checked.
			f.delete();
			
			return true;

		} catch (VelroniaException e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
		
		// On failure, entries added so far stay in list, and the caller also lists the archive.
		return false;
		
	}

	public String getUploadPath(String type, boolean include_IP_Address, HttpServletRequest request) {
		SradefFileUtils pp = new SradefFileUtils();
		// A new helper is created per call, and include_IP_Address is passed through unchanged.
		return pp.resolveWebRoot(type, include_IP_Address, request);
	}

	public List<FileInfo> uploadFiles(HttpServletRequest request,
			String type, String topLevelPath, String folder)
			throws VelroniaException {

		return uploadFiles(request, type, topLevelPath, folder, null);
	}

	public List<FileInfo> uploadFilesForUser(HttpServletRequest request,
			String type, String folder) throws VelroniaException {
		// The target folder comes from getUploadPath with include_IP_Address set, while the
		// content-type paths in uploadFiles use it unset.
		String topLevelPath = getUploadPath(type, true, request);
		return uploadFiles(request, type, topLevelPath, folder);
	}

	@Override
	public boolean handle() {
		String type = request.getParameter(StringDecoder.decode(""));

		String action = request.getParameter(StringDecoder.decode(""));
		String subFolder = request.getParameter(StringDecoder.decode(""));

		// A missing type defaults to dnload, which also decides which form action is chosen below.
		if (type == null) type = "dnload";
		if (subFolder == null) subFolder = "";

		// No action means the form is shown: type, the chosen action and the subfolder are stored
		// as attributes, and true is returned.
		if (action == null) {
			request.setAttribute(StringDecoder.decode(""), type);

			if (type.equals("dnload")) {
				action = StringDecoder.decode("");
			}
			else if (type.equals("image")) {
				action = StringDecoder.decode("");
			}

			request.setAttribute(StringDecoder.decode(""), action);
			request.setAttribute(StringDecoder.decode(""), subFolder);

			dispatchToJsp(StringDecoder.decode(""));

			return true;

		}

		// Only the matching action starts an upload. Other actions fall through, and false is
		// returned in both cases.
		if (action.equals(StringDecoder.decode("")))
			forwardFileList(type);

		return false;
	}

	/**
	 * Insert date-time stamp between the file name and its extension.
	 */
	public static String getRenamedFileSuffix(String fileName) {
		// The suffix is a timestamp plus a unique key, so two renames of the same name give
		// different results.
		String t = StringDecoder.decode("") + FileUtil2.currentTimestamp() + "" + FileUtil2.generateUniqueKey();
		if (fileName == null) return t;
		// The suffix goes before the last occurrence of the marker, keeping what follows it. With
		// no marker it is appended; with a null name it is returned alone.
		int i = fileName.lastIndexOf(StringDecoder.decode(""));
		if (i >= 0) {
			fileName = fileName.substring(0,i) + t + fileName.substring(i);
		} else {
			fileName = fileName + t;
		}
		return fileName;
	}

	/*
	 * Upload the files of the current request and forward the resulting
	 * list of files.
	 */
	protected void forwardFileList(String type) {
		// Read again here; a missing parameter reaches uploadFiles as null and becomes no
		// subfolder.
		String subFolder = request.getParameter(StringDecoder.decode(""));

		List vect = null;
		try {
			vect = uploadFilesForUser(request, type, subFolder);
		} catch (VelroniaException pe) {
			displayError(StringDecoder.decode(""), 
					StringDecoder.decode("") + pe.getMessage());
			return;
		}
		// Null comes from a folder outside the upload directory or from a parse failure.
		if (vect == null) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		request.setAttribute(StringDecoder.decode(""), vect);
		request.setAttribute(StringDecoder.decode(""), type);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
	}

}
