/*
 * Declares the server-side operations of a GWT RPC file manager: listing, searching, reading,
 * writing, copying, moving, archiving and permission calls on entries named by a type and a path.
 * The client never calls this interface directly. It calls FileManagerServiceAsync, whose methods
 * mirror these with a trailing callback. Most methods declare RetryableException, but searchFiles,
 * getFileProperties, loadConfig, share and getSettings declare none.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * This path is resolved against the GWT module base URL, so the servlet must be mapped at that
 * relative path.
 */
@RemoteServiceRelativePath("fileman")
public interface FileManagerService extends RemoteService {

   FolderHolder[] listFiles(String type, String path) throws RetryableException;

   /**
    * Takes the same thirteen parameters as searchFilesAsText but returns a RecordInfo and declares
    * no checked exception.
    */
   public RecordInfo searchFiles(
         String type, String path,
         String[] includeFilters,
         boolean includeFolders,
         int recordLimit, boolean recurse,
         String dateFrom, String dateTo,
         String prefix, String contentFilter, String suffix,
         String owner,
         boolean readonly
         );

   void touchFile(String type, String path, String fileName) throws RetryableException;

   /**
    * Unlike most calls, this one takes a path without a type, plus an int permission value.
    */
   public String setPermission(String path,int permission) throws RetryableException;

   ToggleState getFile(boolean preview, String type,String path,String namePassword)throws RetryableException;

   String zipArchive(String type, String path, String archiveName, String[] entries) throws RetryableException;

   AccessFlags[] listRoots() throws RetryableException;

   String deleteItems(String type,String filepath, String[] items)throws RetryableException;

   FileOptions saveOptions( String type, String path, FileOptions options) throws RetryableException;

   /**
    * Content is sent as Base64 text and placed by a long offset and a long length.
    */
   FileListing append(String type, String path, String defaultLabel, String base64Content, long offset, long len) throws RetryableException;

   String readFile(String type, String path) throws RetryableException;

   FilterSettings getFileProperties(String path);

   ServerInfo2 loadConfig();

   SearchOptions upload(String type, String filepath, String name, boolean zipEnabled)  throws RetryableException;

   FolderItem[] listVersions(String type, String path, String folder) throws RetryableException;

   String extractArchive(String type, String path, String[] entries) throws RetryableException;

   String move(String type, String filePath, String targetType, String targetDir) throws RetryableException;

   String searchFilesAsText(
         String type, String path,
         String[] includeFilters,
         boolean includeFolders,
         int recordLimit, boolean recurse,
         String dateFrom, String dateTo,
         String prefix, String contentFilter, String suffix,
         String owner,
         boolean readonly
         ) throws RetryableException;

   ItemGroup getFileInfo(String type, String path, String name) throws RetryableException;

   String rename(String type,String path, String newName)throws RetryableException;

   String zip( boolean overwrite, String type,String filepath, String[] items)throws RetryableException;

   String copy(String type, String filePath, String targetType, String targetDir) throws RetryableException;

   String share(String[] recipients, String message, String type, String[] items);

   String createFolder(String type, String folder, String newName) throws RetryableException;

   Boolean verifyPassword(String type,String path, String filePath, String password) throws RetryableException;

   String  getHomeFolder(String type) throws RetryableException;

   UploadSettings getSettings();

}
