/*
 * Asynchronous twin that GWT pairs with FileManService by name. Each method repeats the
 * synchronous parameters in order and adds an AsyncCallback typed with the synchronous return
 * type. A proxy made by GWT.create(FileManService.class) implements it. Calls return at once, and
 * the result or an AFEException arrives later in onSuccess or onFailure. Code placed after a call
 * therefore must not rely on its result.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManServiceAsync {

	void verifyPath(String path, String constantString, AsyncCallback<String> callback);

	void getFiles(String folder, String constantString, String dragAndDropSessionId, AsyncCallback<FileHolder[]> callback);

	void rename(String folder, String oldName, String newName, String constantString, AsyncCallback<String> callback);

	void deleteFile(String folder, String constantString, String[] listOfFilesToDelete, AsyncCallback<String> callback);

	void getMountingPoints(AsyncCallback<MountingPoint[]> callback);
	
	void downloadPreReqQuestion(String folder, String constantString, String[] listOfFilesForDownload, AsyncCallback<String> callback);

	/**
	 * Parameter names may differ from the synchronous ones: here question and choice stand for
	 * timeStamp and downloadMode. Only type and order must match.
	 */
	void downloadPreReqAnswer(String question, int choice, AsyncCallback<String> callback);

	/**
	 * Delivers a ConfigParamHolder deserialized on the client. Its getUploadUrl then builds tokens
	 * in the browser.
	 */
	void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);

	void newFolder(String parentFolder, String name, String constantString, AsyncCallback<String> callback);

	void getFolders(String folder, String constantString, AsyncCallback<FolderHolder[]> callback);

	/**
	 * The callback receives the server's PasteOptions, the type that FileReplaceDialog lists and
	 * edits.
	 */
	void paste(String originatingFolder, String targetFolder, PasteOptions options, AsyncCallback<PasteOptions> callback);

	void cutOrCopy(boolean isCutAction, String folder, String constantString, String[] listOfFilesForOperation, AsyncCallback<String> callback);

	void searchFiles(String folder, String constantString, String searchExpression, String myName, long startTime, long endTime, AsyncCallback<SpecialFileHolder> callback);

	void zipFiles(String fName, String folder, String constantString, String[] itemList, AsyncCallback<String> callback);

	void unzipFiles(String folder, String constantString, String fileName, AsyncCallback<String> callback);

	/**
	 * The 13th parameter, attachCopy, lines up with noificationRequired, and pubLinkExpIndex lines
	 * up with expiresIn. GWT matches parameters by position and type, not by name.
	 */
	void generatePublicLink(String folder, String constantString,
			String[] listOfFilesForPublicLinks, boolean emailLink,
			int pubLinkExpIndex, boolean requirePassword, String password,
			String subject, String message, String recipients,
			String senderName, String senderEmail, boolean attachCopy,
			AsyncCallback<String> callback);

	/**
	 * A void synchronous method maps to AsyncCallback<Void>, whose onSuccess receives null.
	 */
	void abortUploads(String folder, String constantString, String dragAndDropSessionId,
			AsyncCallback<Void> callback);

	void getQuotaValue(String folder, AsyncCallback<String> callback);
	
	
	
	void fetchFileNote(String folder, String constantString, String filename, boolean escapeHTML, AsyncCallback<FileNoteHolder> callback);

	
	void setFileNote(String folder, String constantString, String filename, String data, AsyncCallback<String> callback);

	void generatePublicLinkWithMeta(String folder, String constantString,
			String[] listOfFilesForPublicLinks, boolean emailLink,
			int pubLinkExpIndex, boolean requirePassword, String password,
			String subject, String message, String recipients,
			String senderName, String senderEmail, boolean attachCopy,
			AsyncCallback<PublicLinkMeta> callback);


	void fetchActiveClients(String fileName, AsyncCallback<ActiveClientsHolder> callback);

	/**
	 * The callback type is Boolean because generic type arguments cannot be primitives.
	 */
	void verifyEncryptionPassword(String folder, String constantString, String filename, String password,
			AsyncCallback<Boolean> callback);

	void synchronizeFiles(String[] localPaths, String folder, String constantString, String[] fullNames,
			AsyncCallback<String> callback);

	
	void fetchFileVersions(String folder, String constantString, String filename, AsyncCallback<FileVersionHolder> callback);

	void lockOrRelease(boolean isOperationLock, String folder, String constantString, String filename, AsyncCallback<LockFileStatus> callback);

	void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);
}
