package com.velronia.ajaxfe.server;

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
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class FileManager {

	private FileManagerServer server = new DefaultFileManagerServer();
	private static final String EMPTY  = "";

	private static FileManager instance = null;
	
	/**
	 * The constructor is private as this class is meant to be a singleton and the only way to retrieve an instance
	 * is through a call to {@link getInstance()}.
	 */
	private FileManager(){}

	public static FileManager getInstance(){
		if (instance == null){
			instance = new FileManager();
		}		
		return instance;
	}
	
	/**
	 * Allows someone to set their own implementation of the {@link FileManagerServer} interface. This is useful when an
	 * application has implemented their own versions of some or all of the functionality of the default file manager.
	 * The previously set implementation is decommissioned.
	 * 
	 * @param server			File Manager implementation
	 *  
	 */
	public void setServer(FileManagerServer server) {
		if (this.server != null){
			this.server.decommission();
		}
		this.server = server;
	}
	
	/**
	 * Calls the file manager to get a directory listing 
	 * 
	 * @param request              request object
	 * @param p_language           language abbreviation such as en for English; es for Spanish
	 * @param p_browserHome        the starting path
	 * @param p_prefsHome          the starting path in case a preference is used
	 * 
	 * @return FileHolder[]
	 * @throws AFEException
	 */
	public FileHolder[] getFiles(HttpServletRequest request, String p_language, String p_browserHome, String p_prefsHome) throws AFEException {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_language).append(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).toString());
		return server.getFiles(request, p_language, p_browserHome, p_prefsHome);
	}


	
	/**
	 * Gets the versions of a file.
	 * @param request
	 * @param p_language          Language abbreviation such as en for English; es for Spanish
	 * @param p_browserHome		 the starting path
	 * @param p_prefsHome		the starting path in case a preference is used
	 * @return
	 */
	public FileVersionHolder fetchFileVersions(HttpServletRequest request, String p_language, String p_browserHome, String p_prefsHome) {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_language).append(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).toString());
		return server.fetchFileVersions(request, p_language, p_browserHome, p_prefsHome);
	}

	/**
	 * Creates a new sub-directory in a folder.
	 * @param request              request object
	 * @param p_browserHome        the starting path as known by the browser
	 * @param p_prefsHome          the starting path as set via configuration or previous browsing session
	 * @param p_newDirNames        new directory names to be created

	 * @return success
	 * @throws AFEException
	 */
	public String newFolder(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_newDirNames) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(p_newDirNames).toString());
		accessLog(request, p_browserHome, p_prefsHome, null, p_newDirNames, FileAccessEvent.faNewFolder, 1);
		return server.newFolder(request, p_browserHome, p_prefsHome, p_newDirNames);
	}

	/**
	 * Generates a public link and does nothing more 
	 * 
	 * @return whatever the server implementation returns
	 */
	public String generatePublicLink(HttpServletRequest request, String p_browserHome, String p_prefsHome
			, String[] p_sources
			, boolean p_isFolder, int p_maxAllowed, boolean p_isProtected, String p_password
			, String p_expiresYear, String p_expiresMonth, String p_expiresDay
			, String p_recipientEmails, String p_messageToRecipient, boolean p_digestCopyToMe) 
	throws AFEException {
		return server.generatePublicLink(request, p_browserHome, p_prefsHome
				, p_sources
				, p_isFolder, p_maxAllowed, p_isProtected, p_password
				, p_expiresYear, p_expiresMonth, p_expiresDay
				, p_recipientEmails, p_messageToRecipient, p_digestCopyToMe);
	}

	public String rename(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_oldname, String p_newName) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(p_oldname).append(StringDecoder.decode("")).append(p_newName).toString());
		accessLog(request, p_browserHome, p_prefsHome, p_oldname, p_newName, FileAccessEvent.faRename, 0);
		return server.rename(request, p_browserHome, p_prefsHome, p_oldname, p_newName);
	}	

	public String unzipFiles(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_filenames) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(p_filenames).toString());
		accessLog(request, p_browserHome, p_prefsHome, null, p_filenames, FileAccessEvent.faUnzip, 0);
		return server.unzipFiles(request, p_browserHome, p_prefsHome, p_filenames);
	}

	private String sessionKey(HttpServletRequest req) {
		return new StringBuilder(StringDecoder.decode("")).append(ClientAddressResolver.getClientIp(req)).append(StringDecoder.decode("")).append(req.getSession().getId()).append(StringDecoder.decode("")).toString();
	}

	
	/**
	 * If there are client-server interations before the starting directory listing, they would take place here.
	 */
	public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException{
		return server.getMountingPoints(request);
	}

	public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, String p_browserHome, String p_prefsHome, String[] p_sources
			, boolean p_isFolder, int p_maxAllowed, boolean p_isProtected, String p_password
			, String p_expiresYear, String p_expiresMonth, String p_expiresDay
			, String p_recipientEmails, String p_messageToRecipient, boolean p_digestCopyToMe) {
		PublicLinkMeta meta = server.generatePublicLinkWithMeta(request, p_browserHome,  p_prefsHome,  p_sources , p_isFolder,  p_maxAllowed,  p_isProtected,  p_password, p_expiresYear,  p_expiresMonth,  p_expiresDay, p_recipientEmails,  p_messageToRecipient,  p_digestCopyToMe);
		String u = "";
		try {
			u = "" + meta.getUrl();
			if (p_isFolder){
				accessLog(request, p_browserHome, p_prefsHome, null, EMPTY, FileAccessEvent.faPbUpload, u, 0);
			} else {
				for (String s:p_sources){	
					accessLog(request, p_browserHome, p_prefsHome, null, s, FileAccessEvent.faPbDownload, u, 0);
				}
			}
		} catch (Exception e){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return meta;
	}

	/**
	 * Deletes one file from a folder or multiple files from a specific folder, including many levels of sub folders under it.
	 * 
	 * @param req           request object
	 * @param p_browserHome       the starting path as known by the browser
	 * @param p_prefsHome         the starting path as set via configuration or previous browsing session
	 * @param p_files              a file or an array of files to be deleted

	 * @return whatever the derived class returns
	 * @throws AFEException
	 */
	public String deleteFile(HttpServletRequest req, String p_browserHome, String p_prefsHome, String[] p_files) throws AFEException{
		logRequest(req, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(FileUtil2.joinArray(p_files, StringDecoder.decode(""))).toString());

		if (p_files != null && p_files.length > 0){
			for (String s : p_files){
				accessLog(req, p_browserHome, p_prefsHome, null, s, FileAccessEvent.faDelete, 2);
			}			
		} else {
			accessLog(req, p_browserHome, p_prefsHome, null, "", FileAccessEvent.faDelete, 2);		
		}		
		
		return server.deleteFile(req, p_browserHome, p_prefsHome, p_files);
	}	
	
	/**
	 * Returns the quota limit and usage of the folder that is specified as input parameter
	 * @param request
	 * @param p_path		A path expressed as current_path/folder
	 * @return
	 * @throws AFEException
	 */
	public String getQuotaValue(HttpServletRequest request, String p_path) throws AFEException{
		return server.getQuotaValue(request, p_path);
	}

	/**
	 * Locks or releases a file or folder.
	 * 
	 * @return
	 */
	public LockFileStatus lockOrRelease(HttpServletRequest request, boolean p_checkboxValue, String p_language, String p_browserHome, String p_prefsHome) {
		return server.lockOrRelease(request, p_checkboxValue, p_language, p_browserHome, p_prefsHome);
	}

	/**
	 * In most cases, you can simply return the value of the input parameter, so that the path is verified. However, you 
	 * can manipulate it the such a way that it returns something different. 
	 * 
	 * @param request
	 * @param p_language
	 * @param p_folder
	 * @return
	 */
	public String verifyPath(HttpServletRequest request, String p_language, String p_folder) throws AFEException {
		return server.verifyPath(request, p_language, p_folder);
	}

	/**
	 * Writes a request to the activity log.
	 * 
	 * @param request
	 * @param p_action
	 * @param p_history
	 */
	private void logRequest(HttpServletRequest request, String p_action,
			String p_history) {
		String clientKey = sessionKey(request); // Used for logging in the following method
		String title = "";
		//Body is basically just a combination of pertinent fields
		String body = new StringBuilder().append(clientKey).append(StringDecoder.decode("")).append(p_action).append(StringDecoder.decode("")).append(p_history).toString();
		LoggingFW.log(10000, title, body);
	}	
	/**
	 * Assuming that the client software has sent this request in response to a "file too large" prerequisite, it is being 
	 * answered here. A server, therefore, would check the prerequired and should there be a "too large" prerequisite, 
	 * the client makes this request.
	 * @param request
	 * @param p_language
	 * @param p_answer
	 */
	public String downloadPreReqAnswer(HttpServletRequest request, String p_language, int p_answer)
			throws AFEException {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_language).append(StringDecoder.decode("")).append(p_answer).toString());		
		return server.downloadPreReqAnswer(request, p_language, p_answer);
	}

	/**
	 * Simply returns the status of the current uploading process.
	 */
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
		return server.getUploadingFileStatus(request);
	}

	/**
	 * Does the actual paste operation
	 *
	 * @param request      request object
	 * @param p_browserHome      the starting path as known by the browser
	 * @param p_prefsHome        the starting path as set via configuration or previous browsing session
	 * @param p_pasteOptions     paste options

	 * @return PasteOptions object
	 */
	public PasteOptions paste(HttpServletRequest request, String p_browserHome, String p_prefsHome, PasteOptions p_pasteOptions) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).toString());
		accessLog(request, p_browserHome, p_prefsHome, null, EMPTY, FileAccessEvent.faPaste, 2);
		return server.paste(request, p_browserHome, p_prefsHome, p_pasteOptions);
	}


	/**
	 * Returns an array of {@link FolderHolder} objects.
	 * 
	 * @param request        request object
	 * @param p_browserHome  the starting path as known by the browser
	 * @param p_prefsHome    the starting path as set via configuration or previous browsing session

	 * @return	array of FolderHolder objects
	 * @throws AFEException
	 */
	public FolderHolder[] getFolders(HttpServletRequest request, String p_browserHome, String p_prefsHome) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).toString());
		return server.getFolders(request, p_browserHome, p_prefsHome);
	}

	/**
	 * Zips multiple files together into one.
	 *
	 * @param request        request object
	 * @param p_browserHome  the starting path as known by the browser
	 * @param p_prefsHome    the starting path as set via configuration or previous browsing session
	 * @param p_zipFileName  zip file name
	 * @param p_filenames    filenames to be zipped

	 * @throws AFEException
	 */
	public String zipFiles(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_zipFileName, String[] p_filenames) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(FileUtil2.joinArray(p_filenames, StringDecoder.decode(""))).toString());
		if (p_filenames != null){
			for (String f:p_filenames){
				accessLog(request, p_browserHome, p_prefsHome, p_zipFileName, f, FileAccessEvent.faZip, 0);
			}
		}
		return server.zipFiles(request, p_browserHome, p_prefsHome, p_zipFileName, p_filenames);	
	}
	
	/**
	 * Reports a file access event for a file and an optional second file to the access listeners.
	 */
	protected void accessLog(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_path, String p_sourceFileName, FileAccessEvent p_faEvent, String p_details, int p_statusCode) throws AFEException{
		String user = server.getLoggedInUserName(request);
		if (user != null){
			File f = server.getFilePath(request, p_browserHome, p_prefsHome);
			// Verifying that the base directory exists
			if (f != null){
				if (f.exists()){
					File primary  = null;
					File secondary = null;
					if (p_sourceFileName != null && p_sourceFileName.trim().length() != 0 ){
						primary = new File(f, p_sourceFileName);
					} else {
						primary = f;
					}	
					
					if (p_path != null && p_path.length() > 0){
						secondary = new File(f, p_path);
					}				
					p_browserHome = FileUtil2.replaceDelimiter(p_browserHome, '$');
					FileAccessNotifier.getInstance().notifyListeners(secondary, primary, p_faEvent, user, ClientAddressResolver.getClientIp(request), p_details, null, p_browserHome, p_statusCode);
					}	
				}
			}
	}

	/**
	 * Convenience method for a most basic activity logging where only two file names need to be supplied.
	 */
	protected void accessLog(HttpServletRequest request, String p_browserHome, String p_prefsHome, String p_path, String p_sourceFileName, FileAccessEvent p_faEvent, int p_statusCode) throws AFEException{
		accessLog(request, p_browserHome, p_prefsHome, p_path, p_sourceFileName, p_faEvent, new StringBuilder("").append(request.getHeader(StringDecoder.decode(""))).toString(), p_statusCode);
	}
	/**
	 * Called when the client cancels an ongoing upload
	 * 
	 * @param request      request object
	 * @param p_language        language abbreviation such as en for English; es for Spanish
	 * @param p_browserHome      the starting path as known by the browser
	 * @param p_prefsHome        the starting path as set via configuration or previous browsing session
	 */
	public void abortUpload(HttpServletRequest request, String p_language, String p_browserHome, String p_prefsHome) throws AFEException{
		server.abortUpload(request, p_language, p_browserHome, p_prefsHome);
	}

	
	/**
	 * 
	 * @param request
	 * @param p_language
	 * @param p_browserHome name of browser home
	 * @param p_prefsHome name of browser home according to user preferences
	 * @param p_searchTerm name of the file being searched for
	 * @return
	 */
	public SpecialFileHolder searchFiles(HttpServletRequest request,
			String p_language, String p_browserHome, String p_prefsHome,
			String p_searchTerm, long p_maxFileSizeLimit, long p_totalNumFilesLimit) {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_language).append(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).toString());

		return server.searchFiles(request, p_language, p_browserHome, p_prefsHome, p_searchTerm, p_maxFileSizeLimit, p_totalNumFilesLimit);
	}
	
	/**
	 * @param p_cutFlag
	 * @param request
	 * @param p_browserHome
	 * @param p_prefsHome
	 * @param p_files sets the files being cut
	 */
	public String cutOrCopy(boolean p_cutFlag, HttpServletRequest request, String p_browserHome,
			String p_prefsHome, String[] p_files) throws AFEException{
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(FileUtil2.joinArray(p_files, StringDecoder.decode(""))).toString());
		if (p_files != null && p_files.length > 0){
			for (String s : p_files){
				accessLog(request, p_browserHome, p_prefsHome, null, s, FileAccessEvent.faCopy, 2);	
			}			
		} else {
			accessLog(request, p_browserHome, p_prefsHome, null, EMPTY, FileAccessEvent.faCopy, 2);	
		}
		
		return server.cutOrCopy(p_cutFlag, request, p_browserHome, p_prefsHome, p_files);
	}
	
	public ActiveClientsHolder fetchActiveClients(HttpServletRequest request, String p_language) {
		return server.fetchActiveClients(request, p_language);
	}
	
	/**
	 * Fetches a note for a file or folder
	 * @param request
	 * @param p_browserHome
	 * @param p_prefsHome
	 * @param p_sourceFileName
	 * @param p_versionNumber
	 * @return
	 */
	public FileNoteHolder fetchFileNote(HttpServletRequest request,String p_browserHome, String p_prefsHome, String p_sourceFileName, boolean p_versionNumber) {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(p_sourceFileName).toString());		
		
		return server.fetchFileNote(request, p_browserHome, p_prefsHome, p_sourceFileName, p_versionNumber);
	}
	
	/**
	 * Checks to see if the file manager needs additional information from the file or the folder (s) targeted by the source parameter, in order to 
	 * proceed with the download operation.
	 * 
	 * @param request
	 * @param p_browserHome
	 * @param p_prefsHome
	 * @param p_source
	 */
	public String downloadPreReqQuestion (HttpServletRequest request, String p_browserHome, String  p_prefsHome, String [] p_source) throws AFEException{
		return server.downloadPreReqQuestion(request, p_browserHome,   p_prefsHome,   p_source) ;
	}	
	/**
	 * Returns a simple true or false on whether the password is good
	 */

	public Boolean verifyEncryptionPassword(HttpServletRequest request, String p_language, String p_browserHome, String  p_prefsHome, String p_password){
		return server.verifyEncryptionPassword(request, p_language,  p_browserHome,   p_prefsHome,   p_password) ;
	}

	/**
	 * Returns the configuration parameters from the server implementation.
	 */
	public ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		return server.getConfigParameters(request, response);
	}

	/**
	 * Sets a note into a file or a folder targeted by p_source.
	 */
	public String setFileNote(HttpServletRequest request,
			String p_browserHome, String p_prefsHome, String p_source,
			String p_note) {
		return server.setFileNote(request, p_browserHome, p_prefsHome, p_source, p_note);
	}
	
	/**
	 * Allows files to be uploaded to multiple folders. 
	 * 
	 * @param request
	 * @param p_filesObject files to be uploaded
	 * @param p_browserHome
	 * @param p_prefsHome
	 * @param p_pathsObject target paths
	 */
	public String synchronizeFiles(HttpServletRequest request,
			String [] p_filesObject, String p_browserHome,
			String p_prefsHome, String[] p_pathsObject) {
		logRequest(request, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(p_browserHome).append(StringDecoder.decode("")).append(p_prefsHome).append(StringDecoder.decode("")).append(FileUtil2.joinArray(p_pathsObject, StringDecoder.decode(""))).toString());
		return server.synchronizeFiles(request, p_filesObject, p_browserHome, p_prefsHome, p_pathsObject);
		
	}
}
