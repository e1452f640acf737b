/*
 * Declares the synchronous GWT RPC contract for the file manager. It covers listing, rename,
 * delete, cut, copy and paste, zip, search, public links, notes, versions, locks and upload
 * status. Client code calls the matching FileManServiceAsync proxy rather than this interface. The
 * server implements it at the path fileman, relative to the module base URL. Most operations take
 * a folder plus constantString and report failure as AFEException, which reaches the client's
 * failure callback.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("fileman")
public interface FileManService extends RemoteService {
	 public String verifyPath(String path, String constantString) throws AFEException;

	 public FileHolder[] getFiles( String folder, String constantString, String dragAndDropSessionId) throws AFEException;

	 public String rename( String folder, String oldName, String newName, String constantString) throws AFEException;
	 
	 public String deleteFile( String folder, String constantString, String[] listOfFilesToDelete) throws AFEException;

	 public MountingPoint[] getMountingPoints() throws AFEException;

	 public String downloadPreReqQuestion(String folder, String constantString, String[] listOfFilesFoDownload) throws AFEException;

	 public String downloadPreReqAnswer(String timeStamp, int downloadMode) throws AFEException;

	 /**
	  * Declares no AFEException, unlike most methods here. generatePublicLinkWithMeta,
	  * fetchActiveClients, synchronizeFiles and getUploadingFileStatus likewise declare none.
	  */
	 public ConfigParamHolder getConfigParameters();

	 public String newFolder( String parentFolder, String childFolderToBeCreated, String constantString) throws AFEException;

	 public FolderHolder[] getFolders(String folder, String constantString) throws AFEException;

	 /**
	  * PasteOptions travels both ways: the client sends one, and the server returns one.
	  * FileReplaceDialog lists and edits this type.
	  */
	 public PasteOptions paste(String originatingFolder, String targetFolder, PasteOptions loadPasteOptions) throws AFEException;

	 /**
	  * One method serves both operations, and isCutAction chooses between them.
	  */
	 public String cutOrCopy( boolean isCutAction, String folder, String constantString, String[] listOfFilesToDelete) throws AFEException;

	 /**
	  * startTime and endTime are passed as longs. The result comes back as a single
	  * SpecialFileHolder rather than an array.
	  */
	 public SpecialFileHolder searchFiles(String folder, String constantString, String searchExpression, String myFileName, long startTime, long endTime)
			 throws AFEException;

	 public String zipFiles( String fileName, String folder, String constantString, String[] listOfFilesToDelete) throws AFEException;

	 public String unzipFiles(String folder, String constantString, String filename) throws AFEException;

	 public String generatePublicLink(String folder, String constantString, String[] listOfFilesForPublicLinks, 
			 								boolean sendEmail, int expiresIn, boolean selectedPasswordReq,
											String password, String subject, String message, String receipts,
											String senderName, String senderEmail, boolean noificationRequired) throws AFEException ;

	 public void abortUploads(String folder, String constantString, String dragAndDropSessionId) throws AFEException;

	 public String getQuotaValue(String folder) throws AFEException;
	 
	 public FileNoteHolder fetchFileNote(String folder, String constantString, String filename, boolean escapeHTML) throws AFEException;

	 public String setFileNote(String folder, String constantString, String filename, String data) throws AFEException;
	 
	 /**
	  * Takes the same parameters as generatePublicLink but returns a PublicLinkMeta instead of a
	  * String.
	  */
	 public PublicLinkMeta generatePublicLinkWithMeta(String folder, String constantString, String[] listOfFilesForPublicLinks, 
					boolean sendEmail, int expiresIn, boolean selectedPasswordReq,
					String password, String subject, String message, String receipts,
					String senderName, String senderEmail, boolean noificationRequired);

	 public ActiveClientsHolder fetchActiveClients(String fileName);
	 
	 /**
	  * Returns a boxed Boolean, which matches the AsyncCallback<Boolean> of its async counterpart.
	  */
	 public Boolean verifyEncryptionPassword(String folder, String constantString, String filename, String password) throws AFEException;
	 
	 public String synchronizeFiles(String localPaths[], String folder, String constantString, String fullNames[]);

	 public FileVersionHolder fetchFileVersions(String folder, String constantString, String filename) throws AFEException;

	 /**
	  * isOperationLock chooses between locking and release within a single call.
	  */
	 public LockFileStatus lockOrRelease(boolean isOperationLock, String folder, String constantString, String filename) throws AFEException;
	 
	 public UploadingFileStatus getUploadingFileStatus();
}
