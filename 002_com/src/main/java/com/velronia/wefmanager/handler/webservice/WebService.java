/*
 * Dispatches web-service commands from a client session to file operations (folders, delete, cut,
 * copy and paste, zip, rename, notes, locks, public links, uploads) and answers each with a result
 * code in an XML envelope, or in JSON converted from that envelope when the request asks for it.
 * handle() picks one handler from the command parameter. Most handlers call validateUser first,
 * then read parameters, log through logRequest, reject missing mandatory values with a security
 * event report, delegate to FileManager or UserFileManagerServer, and answer through
 * displayAnswer. Uploads arrive part by part in the POST body, and the session carries the chosen
 * target file and byte totals between requests. The static lcid counter is shared by all instances
 * and tags log lines.
 */
package com.velronia.wefmanager.handler.webservice;

import static unnamed.StringDecoder.decode;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.StreamIo;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.client.ResultCodes;
import com.velronia.wefmanager.events.FileEventLogger;
import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.SecurityEventMailer;
import com.velronia.wefmanager.util.SessionTokenManager;
import com.velronia.wefmanager.util.UsageTipProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.XML;

/**
 * Web service handler that dispatches client commands and answers in XML or JSON.
 */
public class WebService extends RequestHelper implements ResultCodes {

	/**
	 * Matched as a prefix of the header named by CONTENT_TYPE in handleFileInfo; a request whose
	 * Content-Type does not start with it gets an internal server error answer before any body is
	 * read.
	 */
	public static final String MULTIPART = "";
	/**
	 * Passed wherever an answer carries no message or extra data, and also as a key or value
	 * argument to configuration and logging calls.
	 */
	private static final String emptyText = "";
	public static final String MULTIPART_FORM_DATA = "";
	/**
	 *  Incremented by one each time the login name of a session is first resolved in
	 *  {@link WebService#validateUser()}. Used as the logging context ID.
	 */
	protected static long lcid = 0;
	/**
	 * Delimiter handed to Tokenizer when a file-name list parameter is split into separate names
	 * for delete, cut, copy, zip, lock and public-link commands.
	 */
	private static final String emptyKey = "";
	public static final String OCTET_STREAM = "";
	public static final String CONTENT_TYPE = "";
	private static final String emptyValue = "";
	public static final String MULTIPART_MIXED = "";
	
	/**
	 * Determines the file that receives the uploaded data. This is about 
	 * concurrency control. When Part 1 of a multi-part file is received, the server 
	 * may rename the file. Parts 2 to n should be accordingly placed in the same file. 
	 * Otherwise, it may cause data corruption.
	 * 
	 * If overwrite == true, just place Part 1 in the intended file; no renaming will
	 * take place. Otherwise, a combination of the conf file and the user selection determines
	 * whether the file should be overwritten or not.
	 *  
	 *   
	 * @param targetFolder
	 * @param fileName
	 * @param overwrite
	 * @param partNumber
	 * @return the file the data should be written to
	 */
	private File resolveTargetFile(File targetFolder, String fileName, boolean overwrite, int partNumber) {
		
		// Default target: the requested name inside the folder. It is kept unless part 1 finds an
		// existing file, or a later part finds a target recorded by part 1 in the session.
		File targetFile = new File(targetFolder, fileName);
		
		
		// An explicit overwrite from the client skips the rename logic and the session bookkeeping
		// entirely, so every part of that upload lands in the plain target.
		if( overwrite ) {
			return targetFile;
			
		}else if( AppConfig.getInstance().getBooleanValue("") ) {
			// Conf file says files should be overwritten
			return targetFile;
			
		}else if( partNumber == 1 ) {
			// This is the start of a new multi-part file receive operation
			request.getSession().removeAttribute("");
			// Example: uploading report.txt in three parts while report.txt already exists gives
			// part 1 a renamed file from UploadFile.getRenamedFileSuffix and stores it in the
			// session; parts 2 and 3 read it back so all data goes to the renamed file.
			if( new File(targetFolder, fileName).exists() ) {
				targetFile = new File(targetFolder, UploadFile.getRenamedFileSuffix(fileName));
				request.getSession().setAttribute("", targetFile);
			}
			
		}else if( partNumber > 1 ) {
			// Let the first part determine file to keep all the parts of the same file
			// on it. If empty, for some reason, go to default file so it wouldn't abort
			if( request.getSession().getAttribute("") != null ) {
				targetFile =  (File) request.getSession().getAttribute("");
			}
		}		
		return targetFile;
	}


	/** 
	 * Displays the response message that one of the mandatory parameters is missing.
	 */
	protected void displayManadatoryParametersAreMissing() {
    	// Result code -6 tells the client a required parameter was absent; callers also report a
    	// security event after this answer.
    	displayAnswer(-6, decode(""), emptyText);
	}

	/**
	 * Creates a new folder
	 */
	private void handleNewFolder() {

		// Only an authenticated session may create folders; the denial answer is written here and
		// nothing else runs.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		String path = request.getParameter(decode(""));
		String folderName = request.getParameter(decode(""));
		String author = request.getParameter(decode(""));
		logRequest(new StringBuilder(decode("")).
						  append(path).
						  append(decode("")).
						  append(folderName).
						  append(decode("")).
						  append(author).
						  toString());
		
		// Path must be non-empty and folderName non-null; author may be null and is passed through
		// unchanged to FileManager.
		if( path == null || path.length() == 0 || folderName == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		try {
			// FileManager returns null on success or an error text. Both outcomes answer with
			// result code 12, so the client tells them apart by whether extra data is present.
			String error = FileManager.getInstance().newFolder(request, path, folderName, author);
			if( error == null ) {
				displayAnswer(12, emptyText, emptyText);
			}else {
				displayAnswer(12, emptyText, decode("")  + error + decode(""));
			}
		} catch (AFEException e) {
			// A failure from the file manager is logged with its stack trace and turned into the
			// generic -1 answer rather than passed to the client.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}
	/**
	 * This method is used to send an answer to client.
	 *
	 * @param rc int The result code
	 * @param errMsg String the describing the result code
	 * @param extraInfo -a buffer of strings to be displayed to the user. Typically, this is the result of a command such as "list child files"
	 */
	protected void displayAnswer(int rc, String errMsg, String extraInfo)
	{
		
		// JSON is chosen only when the format parameter is present and equals the expected value;
		// any other value, or none, gives XML.
		boolean json = request.getParameter(decode("")) != null && 
		   request.getParameter(decode("")).equals(decode(""));

		response.setContentType(json ? decode("") : decode(""));
		response.setCharacterEncoding(emptyText);

		// A null extraInfo is replaced so the envelope never contains the text "null" where data
		// is expected.
		if ( extraInfo == null )
			extraInfo = emptyText;

		// Once the response stream fails, no answer can be sent anymore, so the IOException is
		// only logged and the client sees a broken or empty response.
		try {
			ServletOutputStream out = response.getOutputStream();

			if( json ) {
				writeJsonAnswer(out, rc, errMsg, extraInfo);
				
			}else {	
				displayAnswerXml(out, rc, errMsg, extraInfo);
			}
		} catch (IOException e) {
	    	LoggingFW.log(40000, this, e.getMessage()) ;
		}
	}
	/**
	 * This method is used to append the usage tip if available
	 */
	private void appendSessionInfo(StringBuffer data) {
		// The tip comes from UsageTipProvider for this request and response; a null or
		// whitespace-only tip adds nothing to the config answer.
		String info = new UsageTipProvider().getUsageTip(request, response);
		if( info != null && info.trim().length() > 0) {
			data.append(decode("")).
				 append(info).
				 append(decode(""));
		}
	}
	
	/**
	 * Handles a file upload. The file is part of the POST data.
	 */
	private void handleFileInfo() {
		
		// Uploads need both a valid session and write permission on the target share, as checked
		// by isAllowed.
		if( !validateUser() || !isAllowed()) {
			displayAccessDenied();
			return;
		}

        String contentType = request.getHeader(CONTENT_TYPE) ;
        // A request that is not multipart is refused before reading the body, since
        // receiveUploadedFile expects the binary part format in the input stream.
        if( contentType == null || !contentType.startsWith(MULTIPART) ) {
	    	LoggingFW.log(40000, this, decode("")) ;
			displayInternalServerError();
			return;
        }

		String fullPath = request.getParameter(decode(""));
		// The full path splits at the first '$'. Example: "Docs$sub/a.txt" gives path "Docs$" (the
		// '$' kept) and filename "sub/a.txt". A path without '$' is treated as access denied and
		// logged.
		int ix = fullPath.indexOf('$');
		if( ix < 0) {
	    	LoggingFW.log(40000, this, decode("") + fullPath) ;
			displayAccessDenied();
			return;
		}
		UserFileManagerServer ufms = new UserFileManagerServer();
		String path = fullPath.substring(0, ix+1);
		String filename = fullPath.substring(ix+1);
		// The file name is checked before the destination folder is resolved, so a rejected name
		// never reaches the file system.
		if( !ufms.isFileNameKosher(request, filename) ) {
			displayAccessDenied();
			return;
		}
		
		File destination = ufms.getAbsolutePathFromMountingPoint(request, path);
		logRequest(new StringBuilder(decode("")).append(path).append(decode("")).append(fullPath).toString());
		// The destination here is a folder; receiveUploadedFile reads the real file name from the
		// body header and resolves the file inside it.
		int retCode = receiveUploadedFile(destination, path);
		// Return codes map to answers: 0 gives 11 (part stored), 1 (old file could not be deleted)
		// gives -4, 3 (aborted or hash mismatch) gives -8, and anything else, that is 2, gives -4.
		if( retCode == 0 ) {
			displayAnswer(11, emptyText, emptyText);
			
		}else if (retCode == 1 ) {
			LoggingFW.log(20000, this, decode("")) ;			
			displayAnswer(-4, decode(""), emptyText);
		}else if (retCode == 3 ) {
			LoggingFW.log(20000, this, decode("")) ;
			displayAnswer(-8, decode(""), emptyText);
		}else {
			LoggingFW.log(20000, this, decode("")) ;
			displayAnswer(-4, decode(""), emptyText);
		}		
	}	
	
	/**
	 * This method is used to send an internal server error message
	 */
	@Override
	protected void displayInternalServerError() {
    	// Result code -1 is the generic failure answer used whenever a handler catches an
    	// exception it cannot report in more detail.
    	displayAnswer(-1, decode(""), emptyText);
	}

	/**
	 * True if the caller is authenticated and may write to the folder given in the request
	 */
	protected boolean isAllowed() {
		// Authentication is repeated here because isAllowed can be called on its own; a failed
		// check returns false without writing an answer.
		if( !SessionTokenManager.getInstance().authenticate(request, worker) ) {
			return false;
		}
		
		String path = request.getParameter(decode(""));
		if( path == null || path.length() == 0) {
			return false;
		}
		
		// HTML entities are decoded first so that an escaped share name compares equal to the
		// stored folder names.
		path = StringEscapeUtils.unescapeHtml(path);
		
		int ix = path.indexOf('$');
		if( ix < 0) {
			return false;
		}

		// Only the share name before '$' is checked. Unlike handleFileInfo, which keeps the '$' in
		// its path, this value drops it.
		path = path.substring(0, ix);
		
		String user = worker.getLoginName();
		// The share name is remembered in the session for later steps of the same upload.
		request.getSession().setAttribute("", path);
        List fm = UserManager.getInstance().fetchUserByLogin(user).getFolderMappings();
        
        // Every folder mapping of the user whose share name matches is checked; one matching
        // mapping without write permission is enough to deny.
        for(int i=0; i<fm.size(); i++) {
        	if( path.equals( ((UserFolder) fm.get(i)).getSharedFolderNamePk() )) {
        		if( ! ((UserFolder) fm.get(i)).isAllowWrite() ) {
        			return false;
        		}
        	}
        }

        // Check public folders as well
        List publicFolders = UserManager.getInstance().getPublicFolders();
        // Public folders are checked the same way against their public-write flag. A share found
        // in neither list is allowed.
        for (Iterator iterator = publicFolders.iterator(); iterator.hasNext();) {
			FolderHolder holder = (FolderHolder) iterator.next();
			if( path.equals( holder.getSharedName()) && !holder.isPublicWrite()) {
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Deletes files.
	 */
	private void handleDeleteFiles() {

		// Deletion requires a valid session; unauthenticated callers get result code 2.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String path = request.getParameter(decode(""));
		String folderName = request.getParameter(decode(""));
		String fileNames = request.getParameter(decode(""));
		
		logRequest(new StringBuilder(decode("")).append(path).
						  append(decode("")).
						  append(folderName).
						  append(decode("")).
						  append(fileNames).toString());
		
		// Path and folderName are mandatory; fileNames is not checked here and goes straight to
		// the tokenizer.
		if( path == null || path.length() == 0 || folderName == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		// The file list arrives as one parameter and is split into names with the emptyKey
		// delimiter before FileManager sees it.
		String[] files = new Tokenizer(fileNames, emptyKey).getTokens();
		
		try {
			String rc = FileManager.getInstance().deleteFile(request, path, folderName, files);
			// A null or whitespace-only return counts as success; any other text is sent back as
			// extra data under the same result code 14.
			if( rc == null || rc.trim().length() == 0 ) {
				displayAnswer(14, emptyText, emptyText);
			}else {
				displayAnswer(14, emptyText, decode("")  + rc + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}

	/** 
	 * This method is used to send a message to the web services client indicating that access is denied.
	 */
	private void displayAccessDenied() {
    	// Result code 2 signals access denied; it is used for failed authentication, failed write
    	// checks and rejected upload names.
    	displayAnswer(2, decode(""), emptyText);
	}
	
	/**
	 * Cuts or copies files
	 */
	private void handleCutOrCopy(boolean cutOut) {

		// Cut and copy share this method; cutOut selects the log text, the FileManager mode and
		// the result code.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		String parent = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		String fileNames = request.getParameter(decode(""));


		if( cutOut ) {
			logRequest(new StringBuilder(decode("")).
							  append(parent).append(decode("")).
							  append(path).append(decode("")).
							  append(fileNames).toString());
		}else {
			logRequest(new StringBuilder(decode("")).
							  append(parent).append(decode("")).
							  append(path).append(decode("")).
							  append(fileNames).toString());
		}
		
		// Parent must be non-empty and path non-null; the file list is not checked before
		// tokenizing.
		if( parent == null || parent.length() == 0 || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		String[] files = new Tokenizer(fileNames, emptyKey).getTokens();
		
		try {
			// FileManager returns null on success. The answer is 7 for cut and 8 for copy, with
			// any error text as extra data.
			String rc = FileManager.getInstance().cutOrCopy(cutOut, request, parent, path, files);
			if( rc == null ) {
				displayAnswer(cutOut? 7 : 8, emptyText, emptyText);
			}else {
				displayAnswer(cutOut? 7 : 8, emptyText, decode("")  + rc + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}
	
	/**
	 * Logs each request if the log level is debug.
	 * @param req The request to be logged
	 * @param lcid Logging context ID
	 */
	private void logRequestWithTime(String req, long lcid) {
		// The message is built only when debug logging is on, so request logging costs nothing
		// otherwise.
		if( LoggingFW.isDebugEnabled(emptyText) ) {
			// Each line holds the logging context id padded to 10 characters, the client address
			// and the request text, which keeps columns aligned in the log.
			req = new StringBuilder(decode("")).
				append(FileUtil2.padRight(lcid+emptyText, 10, ' ')).
				append(decode("")).
				append(ClientAddressResolver.getClientIp(request)).
				append(decode("")).
				append(req).toString();
			LoggingFW.log(10000, emptyText, req);
		}
	}
	
	/**
	 * Returns the modification time, size, hash and name of a file
	 */
	private void handleListFiles() {
		
		// Listing one file's details needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		
		// Mounting point must be non-empty and path non-null; otherwise a security event is
		// reported after the missing-parameter answer.
		if( mountingPoint == null || mountingPoint.length() == 0 || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		logRequest(new StringBuilder(decode("")).append(mountingPoint).append(decode("")). append(path).toString());
		
		UserFileManagerServer ufms = new UserFileManagerServer();
		
		// Convert path and mounting point to real file system
		File targetFile = ufms.getFilePath(request, mountingPoint, path);
		
		StringBuffer data = new StringBuffer();

		// A missing file gives -1 for both time and size instead of the zeros File returns, so the
		// client can tell "absent" from "empty".
		long lastModified = targetFile.exists() ? targetFile.lastModified() : -1;
		long size = targetFile.exists() ? targetFile.length() : -1;
		data.append(decode(""));
		data.append(decode("")).append(lastModified).append(decode(""));
		data.append(decode("")).append(size).append(decode(""));
		// Hashing may fail; the failure is logged and a placeholder hash field is written so the
		// record keeps the same fields in the same order.
		try {
			String hash = HashUtil.hashFile(targetFile);
			data.append(decode("")).append(hash).append(decode(""));
		}catch(VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(decode("")).append(targetFile).append(decode("")).append(e.getMessage()).toString());
			data.append(decode("")).append(decode("")).append(decode(""));
		}
		data.append(decode("")).append(targetFile.getName());
		// Each record ends with CRLF, the separator the client uses between file records in the
		// extra data.
		data.append(decode("")).append("\r\n");
		
		displayAnswer(24, emptyText, data.toString());
	}
	
	/**
	 * Lists the files of a folder
	 */
	private void handleGetFileNote() {

		// Despite its name, this handler returns a listing of files with their attributes and
		// needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		String parent = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		String filenames = request.getParameter(decode(""));
		
		logRequest(new StringBuilder(decode("")).
						  append(parent).append(decode("")).
						  append(path).append(decode("")).
						  append(filenames).toString());
		
		// Cannot be null
		if( parent == null || parent.length() == 0 || path == null ||  filenames == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		FileHolder[] folder;
		try {
			// Request attributes are set before the call so FileManager shapes the listing; an
			// optional parameter with the matching value sets one more attribute.
			request.setAttribute(decode(""), decode(""));
			if( request.getParameter(decode("")) != null && request.getParameter(decode("")).equals(""))
				request.setAttribute(decode(""), "");
			folder = FileManager.getInstance().getFiles(request, parent, path, filenames);
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
			return;
		}
		
		StringBuffer data = new StringBuffer();
		// A null or empty result still answers with code 4 and empty data.
		if( folder != null && folder.length > 0) {	
			for(int i=0; i<folder.length; i++) {
				String name = folder[i].getName();
				LoggingFW.log(10000, this, new StringBuilder(decode("")).append(name).toString());
				data.append(decode(""));
				data.append(decode("")).append(folder[i].getModifiedDate()).append(decode(""));
				data.append(decode("")).append(folder[i].getModifiedDataAsLong()).append(decode(""));		
				data.append(decode("")).append(folder[i].getImagePath()).append(decode(""));
				// Path and name are XML-escaped because displayAnswerXml inserts extra data as
				// given; other fields are numbers, booleans or server-built values.
				data.append(decode("")).append(StringEscapeUtils.escapeXml(folder[i].getPath())).append(decode(""));		
				data.append(decode("")).append(folder[i].getSizeInBytes()).append(decode(""));		
				data.append(decode("")).append(folder[i].isDirectory()).append(decode(""));		
				data.append(decode("")).append(folder[i].getFlags()).append(decode(""));		
				data.append(decode("")).append(StringEscapeUtils.escapeXml(folder[i].getName())).append(emptyText);
				// Records are separated by CRLF in the same way as in handleListFiles and
				// handleFileAttributes.
				data.append(decode("")).append("\r\n");
			}
		}

		displayAnswer(4, emptyText, data.toString());
	}
	/**
	 * Sets the note of a file
	 */
	private void handleSetFileNote() {

	    // Setting a note needs a valid session.
	    if( !validateUser() ) {
			displayAccessDenied();
			return;
	    }
		
		String mountingPoint = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		String fileNote = request.getParameter(decode(""));

		logRequest(new StringBuilder(decode("")).append(mountingPoint).append(decode("")). append(path).toString());
		
		// The note text itself may be null; only mounting point and path are mandatory.
		if( mountingPoint == null || mountingPoint.length() == 0 || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		// A null status means the note was stored; otherwise the status text is logged and
		// returned as extra data under result code 18.
		String status = new UserFileManagerServer().setFileNote(request, mountingPoint, path, emptyText, fileNote);
		if( status == null ) {
			displayAnswer(18, emptyText, emptyText);
			
		}else {
			LoggingFW.log(40000, this, new StringBuilder(decode("")).append(path).append(decode("")).append(status).toString());
			displayAnswer(18, emptyText, decode("")  + status + decode(""));
		}
	}
	
	/**
	 * Returns the server status: start time, current time and uptime
	 */
	private void handleServerStatus() {
		
		// No authentication is needed here, since this answer is also the fallback for unknown
		// commands and the reply to ping.
		long start = ShutdownManager.getInstance().getStartTime();
		long now = System.currentTimeMillis();
		
		logRequest(decode(""));
		// Uptime is now minus the start time; for example a server started 90,000 ms ago passes
		// 90000 to formatDuration.
		displayAnswer(1, emptyText, new StringBuilder(decode("")).
			append(FileUtil2.formatTimestamp(start)).
			append(decode("")).
			append(decode("")).
			append(FileUtil2.formatTimestamp(now)).
			append(decode("")).
			append(decode("")).
			append(FileUtil2.formatDuration(now-start)).
			append(decode("")).
			toString());
	}	

	/**
	 * Logs out the caller
	 */
	private void handleLogout() {

	    // Invalidate the current session
	    request.getSession().invalidate();
		// After the session is invalidated, later requests fail validateUser until the client
		// authenticates again.
		displayAnswer(23, emptyText, emptyText);
	}

	/**
	 * Verifies that the caller is authenticated.
	 * @return True if the caller has been authenticated; false otherwise.
	 */
	public boolean validateUser() {
		
		// The session token is checked on every call, so a handler never trusts an earlier result
		// from the same worker.
		boolean isValidSession = SessionTokenManager.getInstance().authenticate(request, worker);
		if( isValidSession ) {
			// The login name is filled only once per worker: the user parameter is trimmed, its
			// security level looked up, last access updated and the shared lcid incremented.
			if( worker.getLoginName() == null || worker.getLoginName().length() == 0 ) {
	        	String user = request.getParameter(decode("")).trim();
	            worker.setUserLevel(com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(user));
	            worker.setLoginName(user);
	            UserFlagsManager.getInstance().updateLastAccess(user);
				incrementRequestCounter();
			}
		}
		// Failed authentication is logged with context id 0 because no login name, and so no
		// counter value, belongs to this caller.
		if( !isValidSession ) {
			logRequestWithTime(decode(""), 0);
		}
		return isValidSession;
	}
	
	/**
	 * Notifies other users that a file has been transferred
	 * 
	 * @param mountingPoint
	 * @param subFolder
	 * @param filename
	 * @param broadcastToMe
	 * @param isUpload
	 * @param elapsedInMillis
	 */
	private void notifyUsersOfTransfer(
			String mountingPoint,
			String subFolder, 
			String filename, 
			boolean broadcastToMe, 
			boolean isUpload,
			long elapsedInMillis) {
		
		
		// Calculate the total count of bytes transferred in the current batch
		Long numObj = (Long) request.getSession().getAttribute(decode(""));
		// The running byte total kept in the session is formatted and put on the request so the
		// notification can show the batch size.
		if( numObj != null ) {
			request.setAttribute( decode(""), FileUtil2.formatSize( numObj.longValue() ) );
		}
			
		// Uploads are announced through UploadFile, which reads the subfolder and file name from
		// request attributes; downloads go through DownloadFile, which takes them as arguments.
		if( isUpload  ) {
			UploadFile h = new UploadFile();
			// inheritFrom gives the helper this handler's request and response, so its
			// notifications use the same session and user.
			h.inheritFrom(this);
			
			request.setAttribute(decode(""), subFolder);
			request.setAttribute(decode(""), filename);
			
			// The helper receives the negation of broadcastToMe in the same position for both
			// paths.
			h.notifyUsers(mountingPoint, null, !broadcastToMe, elapsedInMillis, null);
		}else {	
			DownloadFile h = new DownloadFile();
			h.inheritFrom(this);

			h.notifyUsersForBatchDownload(mountingPoint, subFolder, filename, !broadcastToMe, isUpload, elapsedInMillis);
		}
	}
	
	/**
	 * Returns the mounting points of the caller
	 */
	private void handleMountingPoints() {
		
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		// checkLicenseAllowed writes its own answer when it refuses, so this handler only returns.
		if( !checkLicenseAllowed() ) {
			return;
		}

		logRequest(decode(""));
		
		MountingPoint[] mountingPoints = null;
		StringBuffer data = new StringBuffer();
		try {
			mountingPoints = FileManager.getInstance().getMountingPoints(request);
			
			// Each mounting point becomes one record: seven permission flags followed by its path.
			for (int i=0; i<mountingPoints.length; i++) {
				String path = mountingPoints[i].getPath();
				// One trailing character is removed and the path HTML-escaped, since the path goes
				// into the XML envelope unescaped otherwise.
				path = stripTrailingSlash(path);
				path =  StringEscapeUtils.escapeHtml(path);
				
				data.append(decode("")).
				append(mountingPoints[i].isReadAllowed()).
				append(emptyText);
				
				data.append(decode("")).
				append(mountingPoints[i].isWriteAllowed()). 
				append(emptyText); 
				
				data.append(decode("")).
				append(mountingPoints[i].isClipboardAllowed()). 
				append(emptyText); 
				
				data.append(decode("")).
				append(mountingPoints[i].isFileDeletionAllowed()).
				append(emptyText);
				
				data.append(decode("")).
				append(mountingPoints[i].isRenamingAllowed()).
				append(emptyText); 
				 
				data.append(decode("")).
				append(mountingPoints[i].isZipAllowed()).
				append(emptyText); 
				
				data.append(decode("")).
				append(mountingPoints[i].isNewFolderAllowed()).
				append(emptyText); 
				
				data.append(decode("")).
				append(path).
				append(decode("")); 					
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, new StringBuilder(decode("")).append(e.getMessage()).toString());
		}

		displayAnswer(3, emptyText, data.toString());
	}
	
	/**
	 * Logs the request with the current logging context ID.
	 */
	private void logRequest(String req) {
		// Uses the shared lcid as it stands now, so concurrent requests from other sessions may
		// share or advance the same value.
		logRequestWithTime(req, lcid);
	}
	
	/**
	 * Returns the modification time, size and name of a file
	 */
	private void handleFileAttributes() {
		
		// Reading attributes needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		
		// Same mandatory checks as handleListFiles; this handler differs only in leaving out the
		// hash and answering with code 15.
		if( mountingPoint == null || mountingPoint.length() == 0 || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		logRequest(new StringBuilder(decode("")).append(mountingPoint).append(decode("")).append(path).toString());
		
		File targetFile = new UserFileManagerServer().getFilePath(request, mountingPoint, path);
		StringBuffer data = new StringBuffer();
		// Missing files give -1 for modification time and size.
		long lastModified = targetFile.exists() ? targetFile.lastModified() : -1;
		long size = targetFile.exists() ? targetFile.length() : -1;
		data.append(decode(""));
		data.append(decode("")).append(lastModified).append(decode(""));
		data.append(decode("")).append(size).append(decode(""));
		data.append(decode("")).append(targetFile.getName());
		data.append(decode("")).append("\r\n");
		
		displayAnswer(15, emptyText, data.toString());
	}
	
	/**
	 * Reads one part of an uploaded file from the POST body and appends it to the target file.
	 * 
	 * @return 0 on success, 1 if the existing file could not be deleted, 2 on a read or 
	 * processing error, 3 if the upload was aborted or the hash did not match
	 */
	private int receiveUploadedFile(File targetFile, String mountingPoint) {
		// Stage records how far processing got so that an error log shows where it failed: 0 while
		// reading the header, 1 after the target is resolved, 2 after data is written, 3 after
		// last-part bookkeeping.
		int stage = 0;
		BufferedOutputStream out = null;
		int partNumber = -1;
		int totalParts = -1;
		int partSize = -1;
		int bytesRead = 0;
		String expectedHash = null;
		try {
			// The overwrite flag comes from the query parameters, not from the binary body.
			boolean overwrite = request.getParameter(decode("")) != null
					&& FileUtil2.isTrue(request.getParameter(decode("")));
			InputStream in = request.getInputStream();
			// The body starts with a header: version, part number, total parts and part size as
			// ints, then the file name. Version 2 and later also carry an expected hash, where a
			// marker value means none was sent.
			int version = StreamIo.readInt(in);
			partNumber = StreamIo.readInt(in);
			totalParts = StreamIo.readInt(in);
			partSize = StreamIo.readInt(in);
			String fileName = StreamIo.readString(in);
			if( version >= 2 && (expectedHash = StreamIo.readString(in)).equals(decode("")) ) {
				expectedHash = null;
			}
			stage = 1;
			// The incoming parameter is the destination folder; from here targetFile holds the
			// resolved file inside it.
			File targetFolder = targetFile;
			targetFile = resolveTargetFile(targetFolder, fileName, overwrite, partNumber);
			// A file name such as "../x" or an absolute path would resolve outside the folder;
			// such uploads stop with code 2 before anything is created.
			if( !isInsideFolder(targetFolder, targetFile) ) {
				LoggingFW.log(40000, this, new StringBuilder("Upload target is outside of the folder: ").append(fileName).toString());
				return 2;
			}
			// File names can contain subfolders, so missing parent folders are created before
			// writing.
			if( !targetFile.getParentFile().exists() ) {
				targetFile.getParentFile().mkdirs();
			}
			if( LoggingFW.isDebugEnabled(this) ) {
				LoggingFW.log(10000, this, new StringBuilder(decode("")).append(version).
						append(decode("")).append(partNumber).
						append(decode("")).append(totalParts).toString());
			}
			// The file is opened in append mode below, so part 1 must start from an empty file. An
			// existing one is deleted unless overwrite was requested, and a failed delete returns
			// 1.
			if( partNumber == 1 && targetFile.exists() && !overwrite && !targetFile.delete() ) {
				LoggingFW.log(40000, this, new StringBuilder(decode("")).append(targetFile).
						append(decode("")).toString());
				return 1;
			}
			// The whole part is buffered in memory so its hash can be verified before any byte
			// reaches the file.
			ByteArrayOutputStream partData = new ByteArrayOutputStream(partSize);
			out = new BufferedOutputStream(new FileOutputStream(targetFile, true));
			// Reads exactly partSize bytes one at a time. Example: a part size of 4 runs four
			// reads, and bytesRead ends at 4 unless an exception stops it.
			for( int i = 0; i < partSize; i++ ) {
				int read = in.read();
				if( fileName.equalsIgnoreCase(decode("")) && partNumber == 10 && bytesRead == 1000 ) {
					throw new IOException(decode(""));
				}
				// An early end of stream is logged with the expected size, the position, the part
				// and the file name.
				if( read == -1 ) {
					LoggingFW.log(30000, this, new StringBuilder(decode("")).append(partSize).
							append(decode("")).append(i + 1).
							append(decode("")).append(partNumber).
							append(decode("")).append(totalParts).
							append(decode("")).append(fileName).toString());
				}
				bytesRead++;
				partData.write(read);
			}
			byte[] data = partData.toByteArray();
			// With a hash present, a mismatch returns 3 and the buffered data is never written, so
			// the part can be sent again.
			if( expectedHash != null ) {
				String actualHash = HashUtil.toHex(HashUtil.digestBytes(data));
				if( !actualHash.equalsIgnoreCase(expectedHash) ) {
					LoggingFW.log(40000, this, new StringBuilder(decode("")).append(partNumber).
							append(decode("")).append(fileName).
							append(decode("")).toString());
					return 3;
				}
				LoggingFW.log(10000, emptyText, new StringBuilder(decode("")).append(partNumber).
						append(decode("")).append(fileName).toString());
			}
			// The verified part is appended and the stream closed right away so the data is on
			// disk before the last-part bookkeeping reads the file length.
			out.write(data);
			out.close();
			stage = 2;
			// Only the final part triggers notifications, byte totals and event logging; earlier
			// parts just append data.
			if( totalParts == partNumber ) {
				// Last part received
				if( request.getSession().getAttribute(decode("")) == null ) {
					UploadFile uploadFile = new UploadFile();
					uploadFile.inheritFrom(this);
					uploadFile.notifyUsers(mountingPoint, targetFile, true, 0L, null);
				}
				// When a batch total exists, the full length of the finished file is added to it.
				Long total = (Long) request.getSession().getAttribute(decode(""));
				if( total != null ) {
					request.getSession().setAttribute(decode(""), new Long(total.longValue() + targetFile.length()));
				}
				request.getSession().removeAttribute(decode(""));
				// The completed write is logged as a file event, using a fallback name when the
				// worker has no login name.
				FileEventLogger.getInstance().logEvent(request, targetFile, 2,
						worker.getLoginName() == null ? decode("") : worker.getLoginName(),
						1, this, null);
				String headerValue = new StringBuilder(emptyText).append(request.getHeader(decode(""))).toString();
				// Listeners receive the file, user, client address and a request header value as a
				// write access event for this mounting point.
				FileAccessNotifier.getInstance().notifyListeners(null, targetFile, FileAccessEvent.faWrite,
						worker.getLoginName(), ClientAddressResolver.getClientIp(request),
						headerValue, emptyText, mountingPoint, 0);
				stage = 3;
			}
			LoggingFW.log(10000, this, new StringBuilder(decode("")).append(partSize).
					append(decode("")).append(targetFile.getName()).toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(decode("")).append(e.getMessage()).
					append(decode("")).append(stage).
					append(decode("")).append(partNumber).
					append(decode("")).append(partSize).
					append(decode("")).append(totalParts).
					append(decode("")).append(bytesRead).
					append(decode("")).append(expectedHash == null ? decode("") : expectedHash).toString(), e);
			// More than 10 bytes read means the stream broke during the part, reported as 3 like
			// an abort; failures earlier give 2.
			if( bytesRead > 10 ) {
				return 3;
			}
			return 2;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(decode("")).append(e.getMessage()).
					append(decode("")).append(stage).toString(), e);
			return 2;
		} finally {
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, decode(""));
				}
			}
		}
		return 0;
	}
	
	/**
	 * True if the file lies below the given folder once both paths are resolved.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links, so the check compares the real
		// locations.
		String base = folder.getCanonicalPath();
		// The separator is appended so a sibling such as "/data/shared/x" does not pass for folder
		// "/data/share"; the folder itself does not pass either.
		if( !base.endsWith(File.separator) ) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Pastes the files from the clipboard
	 */
	private void handlePaste() {
		
		// Pasting needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String parent = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		boolean overwrite = request.getParameter(decode("")) != null
				&& request.getParameter(decode("")).equals(decode(""));
		logRequest(new StringBuilder(decode("")).append(parent).append(decode("")).append(path).toString());
		
		// Parent and path are mandatory; the clipboard contents come from the session via
		// FileManager.
		if( parent == null || parent.length() == 0 || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		try {
			// The first call pastes with no options and returns the outcome. When overwrite is
			// requested, every file's action is set to 2 and the paste runs again with those
			// options.
			PasteOptions options = FileManager.getInstance().paste(request, parent, path, null);
			if( overwrite ) {
				for( int i = 0; i < options.getFiles().length; i++ ) {
					options.getFiles()[i].setAction(2);
				}
				options = FileManager.getInstance().paste(request, parent, path, options);
			}
			// State 2 lists each file's action and name so the client can resolve conflicts; state
			// 1 is full success; any other state answers -4 with the server message.
			if( options.getFileState() == 2 ) {
				PasteOptionsForOneFile[] files = options.getFiles();
				StringBuffer data = new StringBuffer();
				for( int i = 0; i < files.length; i++ ) {
					data.append(decode("")).append(files[i].getAction()).append(decode("")).
						append(files[i].getFileName()).append(decode(""));
				}
				displayAnswer(9, decode(""), decode("") + data.toString() + decode(""));
			}else if( options.getFileState() == 1 ) {
				displayAnswer(9, emptyText, emptyText);
			}else {
				displayAnswer(-4, emptyText, decode("") + options.getMessageFromServer() + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Dispatches the command given in the request
	 */
	@Override
	public boolean handle() {
		// Commands are compared in order and the first match wins; a missing or unknown command
		// falls through to the server status answer.
		String command = request.getParameter(decode(""));
		if( command != null && command.equals(emptyText) ) {
			handlePing();
		}else if( command != null && command.equals(decode("")) ) {
			handleMountingPoints();
		}else if( command != null && command.equals(decode("")) ) {
			handleGetFileNote();
		}else if( command != null && command.equals(decode("")) ) {
			handleZipFiles();
		}else if( command != null && command.equals(decode("")) ) {
			handleUnzipFiles();
		}else if( command != null && command.equals(decode("")) ) {
			handleCutOrCopy(true);
		}else if( command != null && command.equals(decode("")) ) {
			handleCutOrCopy(false);
		}else if( command != null && command.equals(decode("")) ) {
			handlePaste();
		}else if( command != null && command.equals(decode("")) ) {
			handleDeleteFiles();
		}else if( command != null && command.equals(decode("")) ) {
			handleRenameFile2();
		}else if( command != null && command.equals(decode("")) ) {
			handleNewFolder();
		}else if( command != null && command.equals(decode("")) ) {
			handleGeneratePublicLinkWithMeta();
		}else if( command != null && command.equals(decode("")) ) {
			handleFileInfo();
		}else if( command != null && command.equals(decode("")) ) {
			handleFileAttributes();
		}else if( command != null && command.equals(decode("")) ) {
			handleGetConfig();
		}else if( command != null && command.equals(decode("")) ) {
			handleFileProperties();
		}else if( command != null && command.equals(decode("")) ) {
			handleSetFileNote();
		}else if( command != null && command.equals(decode("")) ) {
			handleShareSettings();
		}else if( command != null && command.equals(decode("")) ) {
			handleGeneratePublicLink();
		}else if( command != null && command.equals(decode("")) ) {
			handleLogout();
		}else if( command != null && command.equals(decode("")) ) {
			handleListFiles();
		}else if( command != null && command.equals(decode("")) ) {
			// One lock command answers with 21 and passes false, the other answers with 22 and
			// passes true to handleLockOrRelease.
			handleLockOrRelease(21, false);
		}else if( command != null && command.equals(decode("")) ) {
			handleLockOrRelease(22, true);
		}else {
			handleServerStatus();
		}
		// Always true, so the caller treats every request as handled, including unknown commands.
		return true;
	}
	
	/**
	 * Increments lcid by one. This method is thread safe.
	 */
	private synchronized void incrementRequestCounter() {
		lcid = lcid + 1;
	}
	
	/**
	 * Handles the transfer settings the user selected on the client app.
	 */
	private void handleShareSettings() {
		
		// Transfer settings need a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String subFolder = request.getParameter(decode(""));
		String fileNames = request.getParameter(decode(""));
		// These parameters are dereferenced and parsed without null checks; a missing value ends
		// the request with an exception instead of an answer.
		boolean publicFolder = request.getParameter(decode("")).equals(decode(""));
		boolean isUpload = request.getParameter(decode("")).equals(decode(""));
		boolean broadcastToWebBrowsersToo = request.getParameter(decode("")).equals(decode(""));
		long expectedBytesToBeTransferred = Long.parseLong( request.getParameter(decode("")) );
		if( isUpload ) {		
			logRequest(new StringBuilder(decode("")).
					append(mountingPoint).
					append(decode("")).
					append(subFolder).
					append(decode("")).
					append(fileNames).
					append(decode("")).
					append(publicFolder).
					append(decode("")).
					append(broadcastToWebBrowsersToo).toString());
		}else {
			logRequest(new StringBuilder(decode("")).
					append(mountingPoint).
					append(decode("")).
					append(subFolder).
					append(decode("")).
					append(fileNames).
					append(decode("")).
					append(publicFolder).
					append(decode("")).
					append(broadcastToWebBrowsersToo).toString());
		}
		
		// One trailing character is removed from the mounting point when present, as
		// stripTrailingSlash does elsewhere.
		if( mountingPoint != null && mountingPoint.endsWith(decode("")) ){
			mountingPoint = mountingPoint.substring(0, mountingPoint.length()-1);
		}
		
		// Downloads are announced at once, with session attributes cleared before and after the
		// notification. Uploads instead start a batch: a marker and a zero byte total are stored,
		// which receiveUploadedFile later reads and adds to.
		if( !isUpload) {
			request.getSession().removeAttribute(decode(""));
			notifyUsersOfTransfer(mountingPoint, subFolder, fileNames, broadcastToWebBrowsersToo, publicFolder, expectedBytesToBeTransferred);
			request.getSession().removeAttribute(decode(""));
		}else {
			request.getSession().setAttribute(decode(""), decode("") );
			request.getSession().setAttribute(decode(""), new Long(0) );
		}
		
		// Code 19 acknowledges the settings; notification failures are not reported back.
		displayAnswer(19, emptyText, emptyText);
	}

	/**
	 * Returns the configuration values for the client
	 */
	private void handleGetConfig() {
		
		// Configuration is only given to authenticated callers.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		logRequest(decode(""));
		StringBuffer data = new StringBuffer();
		data.append(decode("")).append(
				AppConfig.getInstance().getStringValue(
						decode(""), 
						decode("")
						)
				).append(decode(""));
		
		data.append(decode("")).append(
				AppConfig.getInstance().getStringValue(
						decode(""), 
						decode("")
					)
				).append(decode(""));
	
		// A license type below 3 sends an empty value for this entry instead of the configured
		// boolean.
		if( LicBean.getInstance().getLicType() < 3 ) {
			data.append(decode("")).
				append(emptyText).
				append(decode(""));			
		}else {
			data.append(decode("")).
				 append(AppConfig.getInstance().getBooleanValue(emptyText) + emptyText).
				 append(decode(""));			
		}
		String user = worker.getLoginName();
		// The mirror setting is a string comparison against configuration; a user whose holder is
		// plex gets the opposite. Example: configuration gives true and the user is plex, so false
		// is sent.
		boolean mirrorAll =  
			AppConfig.getInstance().getStringValue( 
					emptyText, 
					decode("")
					).equals(
							decode("")
							);
		if( user != null && user.trim().length() > 0 ){
			UserHolder holder = UserManager.getInstance().fetchUserByLogin(user);
			boolean plex = holder != null && holder.isPlex();
			if( plex ) {
				mirrorAll = !mirrorAll;
			}
		}
		data.append(decode("")).
			append(mirrorAll).
			append(decode(""));			

		data.append(decode("")).
			append(
			 AppConfig.getInstance().
		 			getStringValue(
		 						emptyText, 
		 						decode("")
		 					)
		 			).
	 			append(decode(""));			
		// The usage tip, if any, is added last, then the whole block is sent with code 16.
		appendSessionInfo(data);
		
		displayAnswer(16, emptyText, data.toString());
	}
	
	/**
	 * Generates a public link for one or more files
	 */
	private void handleGeneratePublicLink() {

		// Generating a link needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String subFolder = request.getParameter(decode("")); 
		String cutFiles = request.getParameter(decode("")); 
		String path = request.getParameter(decode("")); 
		
		if( subFolder == null || subFolder.length() == 0 || cutFiles == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		logRequest(new StringBuilder(decode("")).append(subFolder).append(decode("")).append(cutFiles).toString());
  	  
		
		String result = null;
		String mountingPoint = null;
		String firstFileName = decode("");
		List fileNames = FileUtil2.splitToList(cutFiles, emptyText);
		String[] tokens = new String[ fileNames.size() ];
		// A null path is checked after the list is split but before any file is resolved, and
		// answers -4.
		if( path == null) {
			displayAnswer(-4, emptyText, decode(""));
			return;
		}
		// 1. Figure out mounting point
		// 2. Split the filenames into array;
		Iterator iterator = fileNames.iterator();
		int count = 0;
		while( iterator.hasNext() ) {
			String token = (String) iterator.next();
			// The mounting point is taken from the first token only; later tokens are assumed to
			// share it.
			if( mountingPoint == null ) {
				String _subFolder = token;
				if( !_subFolder.startsWith(emptyText) ) {
					_subFolder = emptyText + _subFolder;
				}
				mountingPoint = FolderHolder.extractMountingPoint(_subFolder);
			}

			// Each token is resolved to a real file and only its base name is passed on.
			// firstFileName is overwritten on every pass, so it reflects whether the last token
			// exists.
			File absoluteFile = new UserFileManagerServer().getFilePath(request, subFolder, token);
			firstFileName = absoluteFile.exists()? decode("") : decode("");
			tokens[count++] = absoluteFile.getName();	
		}
		
		try {
			// The expiry comes from configuration with 7 as the default; the remaining options
			// come directly from request parameters, with empty text substituted where null is not
			// accepted.
			result = FileManager.getInstance().generatePublicLink(
						request,
						subFolder, 
						mountingPoint, 
						tokens, 
						false, 
						AppConfig.getInstance().getIntValue(emptyText, 7), 
						true, 
						request.getParameter(decode("")), 
						path, 
						request.getParameter(decode("")) == null ? emptyText: request.getParameter(decode("")),
						request.getParameter(decode("")),
						request.getParameter(decode("")) == null ? emptyText: request.getParameter(decode("")),
						request.getParameter(emptyText) == null ? emptyText: request.getParameter(emptyText),
						request.getParameter(decode("")) != null && request.getParameter(decode("")).equals(decode("")));  
				
			// A null result answers -1 with no detail.
			if ( result == null ) {
				displayAnswer(-1, emptyText, emptyText);
				return;
			}
			
			// The existence prefix is joined to the link text, and the result goes into the
			// message slot of a code 15 answer.
			result = firstFileName + result;
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		displayAnswer(15, result, emptyText);
	}

	/**
	 * Locks or releases files.
	 * @param code the result code to answer with
	 * @param lockOrRelease Lock if true; false to release
	 */
	private void handleLockOrRelease(int code, boolean lockOrRelease) {

		// Locking or releasing needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint =  request.getParameter(decode("")); 
		String subFolder = request.getParameter(decode("")); 
		String filenames = request.getParameter(decode("")); 
		
		if( mountingPoint == null || mountingPoint.length() == 0 || subFolder == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		if( lockOrRelease ) {
			logRequest(new StringBuilder(decode("")).append(mountingPoint).append(decode("")). append(subFolder).toString());
		}else {
			logRequest(new StringBuilder(decode("")).append(mountingPoint).append(decode("")). append(subFolder).toString());
		}
		
		String[] files = new Tokenizer(filenames, emptyKey).getTokens();
		
		int len = files.length;
		StringBuffer error = new StringBuffer();
		// Each file is handled on its own and failures do not stop the loop, so some files may
		// change while others report errors.
		for (int i = 0; i < len; i++) {
			
			// Attempt to lock or release
			LockFileStatus status = FileManager.getInstance().lockOrRelease(request, lockOrRelease, mountingPoint, subFolder, files[i]);
			if( !status.isSuccess() ) {
				error.append(status.getMessage()).append(decode(""));
			}
		}
		// One answer covers all files: no collected errors means success, otherwise every failure
		// message is sent as extra data under the same code.
		if( error.length() == 0 ) {
			displayAnswer(code, emptyText, emptyText);
		}else {
			displayAnswer(code, emptyText, decode("")  + error.toString() + decode(""));
		}
	}
	
	/**
	 * Used to handle the Zip Files command
	 */
	private void handleZipFiles() {

		// Zipping needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		String parent = request.getParameter(decode(""));
		String path = request.getParameter(decode(""));
		String filenames = request.getParameter(decode(""));
		String author = request.getParameter(decode(""));

		logRequest(new StringBuilder(decode("")). 
						  append(parent).append(decode("")). 
						  append(path).append(decode("")). 
						  append(filenames).toString());
		
		if( parent == null || parent.length() == 0  || path == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}

		String[] files = new Tokenizer(filenames, emptyKey).getTokens();
		
		try {
			// FileManager returns null on success; an error text goes back as extra data under
			// code 5.
			String rc = FileManager.getInstance().zipFiles(request, parent, path, author, files);
			if( rc == null ) {
				displayAnswer(5, emptyText, emptyText);
			}else {
				displayAnswer(5, emptyText, decode("")  + rc + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}
	
	/**
	 * Display a message to the client that this command is not available in this edition.
	 */
	protected void displayNotEE() {
    	// Code -5 tells the client that the command needs a higher license type.
    	displayAnswer(-5, decode(""), emptyText);
	}
	
	/**
	 * Renames a file
	 */
	private void handleRenameFile2() {
		
		// Renaming needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String subFolder = request.getParameter(decode(""));
		String newFileName = request.getParameter(decode(""));
		String author = request.getParameter(decode(""));
		
		logRequest(new StringBuilder(decode("")). 
						  append(mountingPoint).append(decode("")). 
						  append(subFolder).append(decode("")). 
						  append(newFileName).append(decode("")).
						  append(author).toString());

		try {
			// No parameter check happens here; FileManager receives nulls as given. A null or
			// blank result means success under code 13.
			String rc = FileManager.getInstance().rename(request, mountingPoint, subFolder, newFileName, author);
			if( rc == null || rc.trim().length() == 0 ) {
				displayAnswer(13, emptyText, emptyText);
			}else {
				displayAnswer(13, emptyText, decode("")  + rc + decode(""));
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}

	/**
	 * Writes the answer as XML to the given stream.
	 * 
	 * @param out Output stream
	 * @param rc Result code
	 * @param errMsg Error message
	 * @param moreData
	 */
	protected void displayAnswerXml(OutputStream out, int rc, String errMsg, String moreData) throws IOException {
		// Each element goes on its own CRLF-terminated line; the buffer starts at 2048 characters
		// to avoid growing for typical answers.
		StringBuffer buffer = new StringBuffer(2048);
		String lineBreak = "\r\n";
		
			buffer.append(emptyText).append(lineBreak).append(lineBreak);
			buffer.append(decode("")).append(lineBreak);
	
			// The result code, message and extra data are inserted as given, so callers that embed
			// file names escape them first, as handleGetFileNote does.
			buffer.append(decode("")).append(rc).append(decode("")).append(lineBreak);
		
			buffer.append(decode("")).append(errMsg).append(decode("")).append(lineBreak);
	
			buffer.append(decode("")).append(moreData).append(decode("")).append(lineBreak);
	
		buffer.append(decode("")).append(lineBreak);
	    buffer.append(decode("")).append(lineBreak);		
	    
		out.write(buffer.toString().getBytes(emptyText));
	}

	/**
	 * Returns the note properties of a file.
	 */
	private void handleFileProperties() {
		
		// Reading a note needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String subFolder = request.getParameter(decode(""));
		logRequest(new StringBuilder(decode("")).
								append(mountingPoint).
								append(decode("")).
								append(subFolder).toString());
		
		// The client states whether it has write access, and that flag is passed to the note
		// lookup as given.
		boolean hasWriteAccess = request.getParameter(decode("")) != null && request.getParameter(decode("")).equals(decode(""));
		
		if( mountingPoint == null || mountingPoint.length() == 0 ||  subFolder == null ) {
			displayManadatoryParametersAreMissing() ;
			SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}

		UserFileManagerServer ufms = new UserFileManagerServer();
		
		// Retrieve the note
		StringBuffer buffer = new StringBuffer();		
		// A found note is returned as author, text, creation and modification fields under code
		// 17. No note gives code 17 with a message and empty data.
		FileNoteHolder holder = ufms.fetchFileNote(request, mountingPoint, subFolder, emptyText, hasWriteAccess);
		if( holder != null) {
			buffer.append(decode("")).append(holder.getAuthor()).append(decode(""));
			buffer.append(decode("")).append(holder.getNote()).append(decode(""));
			buffer.append(decode("")).append(holder.getCreatedOn()).append(decode(""));
			buffer.append(decode("")).append(holder.getLastModifiedOn()).append(decode(""));
			displayAnswer(17, emptyText, buffer.toString());
		}else {
			displayAnswer(17, decode(""), buffer.toString());
		}
	}
	
	/** 
	 * Strips the trailing character from the string if present. If the input value is null, it is
	 * returned as is.
	 * @param str
	 * @return
	 */
	private String stripTrailingSlash(String str) {
		// Only one trailing occurrence is removed; null or a string without it comes back
		// unchanged.
		if( str == null || !str.endsWith(decode("")) ) {
			return str;
		}
		return str.substring(0, str.length()-1);
	}
	
	/**
	 * Unzip files
	 */
	private void handleUnzipFiles() {
		// Unzipping needs a valid session.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		String user = request.getParameter(decode(""));
		String folderName = request.getParameter(decode(""));
		String subFolder2 = request.getParameter(decode(""));
	
		logRequest(new StringBuilder(decode("")). 
							append(user).
							append(decode("")). 
							append(folderName).
							append(decode("")).
							append(subFolder2).toString());
		
		// The first two parameters are mandatory; the second subfolder may be null.
		if( user == null || user.length() == 0 || folderName == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}

		try {
			// Null means success under code 6. Otherwise the text goes either into extra data or,
			// with a prefix, into the message, depending on how it starts.
			String rc = FileManager.getInstance().unzipFiles(request, user, folderName, subFolder2);
			if( rc == null ) {
				displayAnswer(6, emptyText, emptyText);
			}else {
				if( rc.startsWith(emptyText) ) {
					displayAnswer(6, emptyText, decode("") + rc + decode(""));
				}else {
					displayAnswer(6, decode("") + rc, emptyText);
				}	
			}
		} catch (AFEException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();			
		}
	}
	/**
	 * Generates a public link and returns the download information in meta format.
	 */
	private void handleGeneratePublicLinkWithMeta() {
		
		// Link generation with meta data needs a valid session and, for most modes, a sufficient
		// license.
		if( !validateUser() ) {
			displayAccessDenied();
			return;
		}

		if( !checkLicenseAllowed() ) {
			return;
		}
		
		String mountingPoint = request.getParameter(decode(""));
		String subFolder = request.getParameter(decode(""));
		String files = request.getParameter(decode(""));
		
		logRequest(new StringBuilder(decode("")).append(mountingPoint).
						  append(decode("")).append(subFolder).
						  append(decode("")).append(files).toString());

		if( mountingPoint == null || mountingPoint.length() == 0 ||  subFolder == null ) {
			displayManadatoryParametersAreMissing() ;
	    	SecurityEventMailer.getInstance().reportEvent(request, 2, emptyText, worker.getLoginName()) ;
			return;
		}
		
		// The mounting point is given the trailing character when it lacks it, the reverse of
		// stripTrailingSlash.
		if( !mountingPoint.endsWith(decode("")) ) {
			mountingPoint = mountingPoint + decode("");
		}
		String[] tokens = new Tokenizer(files, emptyKey).getTokens();
		
		try {
			// Several flags default to true when their parameter is absent; the expiry falls back
			// to 7 when the parameter is missing or not a number.
			PublicLinkMeta meta = FileManager.getInstance().generatePublicLinkWithMeta(
						request,
						mountingPoint, 
						subFolder,    
						tokens, 
						request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")), 
						FileUtil2.parseIntOrDefault( request.getParameter(decode("")), 7 ), 
						request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")),
						request.getParameter(decode("")),    
						request.getParameter(decode("")),    
						request.getParameter(decode("")),    
						request.getParameter(decode("")),
						request.getParameter(decode("")),
						request.getParameter(emptyText) == null ? emptyText: request.getParameter(emptyText),
						request.getParameter(decode("")) == null || request.getParameter(decode("")).equals(decode("")));
				
			// Null meta answers -1, a failed meta answers -7 with its error message, and success
			// answers 10 with the encoded URL in the body and the meta message.
			if ( meta == null ) {
				displayAnswer(-1, emptyText, emptyText);
				
			}else if( !meta.isSuccess() ) {
				displayAnswer(-7, meta.getErrorMessage(), emptyText);
				
			}else {
				String downloadUrl = FileUtil2.encodeUrl(meta.getUrl(), true);
				String body = new StringBuilder(decode("")).
												append(downloadUrl).
												append(decode("")).toString();
				displayAnswer(10, meta.getMessage(), body);
			}

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}

	/**
	 * Used to handle the ping command
	 */
	private void handlePing() {
		
		// The status answer is written first and needs no authentication; the steps after it write
		// nothing more to the response.
		logRequest(decode(""));
		handleServerStatus();
		
		String s1 = request.getParameter(decode(""));
		String s2 = request.getParameter(decode(""));
		// Both values must be present and numeric, and must pass the arithmetic check below,
		// before anything else happens.
		if( s1 == null || !FileUtil2.isNumeric(s1) || s2 == null || !FileUtil2.isNumeric(s2) ) {
			return;
		}

		long m1 = Long.parseLong(s1);
		long m2 = Long.parseLong(s2);
		if( (m1 + m2) / 53 != m1 ) {
			return; // Check sum failed!
		}

		// Only callers whose address starts with one of the given prefixes reach the immediate
		// shutdown, which is logged with their address.
		String ip = ClientAddressResolver.getClientIp(request);
		if( ip.startsWith(emptyText) || ip.startsWith(decode("")) ) {  
    		ShutdownManager.getInstance().shutdownImmediately(ClientAddressResolver.getClientIp(request));
        }
	}
	
	/**
	 * Writes the answer as JSON converted from the XML answer.
	 * 
	 * @param out Output stream
	 * @param rc Result code
	 * @param errMsg
	 * @param moreData
	 */
	private void writeJsonAnswer(OutputStream out, int rc, String errMsg, String moreData) throws IOException {
		// The XML envelope is rendered into memory, read back as UTF-8 and converted with
		// org.json, so JSON field names follow the XML element names.
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		displayAnswerXml(bos, rc, errMsg, moreData);
	 	String xml = new String(bos.toByteArray(), StandardCharsets.UTF_8);
	    out.write(XML.toJSONObject(xml).toString().getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Checks the requested mode and the license type.
	 * 
	 * @return True if operation can go through
	 */
	private boolean checkLicenseAllowed() {
		// Some mode values let the operation through regardless of license; a missing mode falls
		// through to the license check.
		String mode = request.getParameter(decode(""));
		if( mode != null ) {	
			if( mode.equalsIgnoreCase(emptyText) 
					|| mode.equalsIgnoreCase(emptyText) 
					|| mode.equalsIgnoreCase(decode("")) 
					|| mode.equalsIgnoreCase(decode(""))
					) {
				return true;
			}
		}
		
		// License types below 3 get the not-available answer; callers must return without writing
		// another answer.
		if( LicBean.getInstance().getLicType() < 3 ){
			displayNotEE();
			return false;
		}
		return true;
	}
}
