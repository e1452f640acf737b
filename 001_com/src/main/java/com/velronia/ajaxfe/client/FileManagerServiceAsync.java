/*
 * Pairs with FileManagerService for GWT RPC. Each method takes the synchronous method's arguments
 * plus an AsyncCallback typed to its result, returns at once, and later delivers the outcome to
 * onSuccess or onFailure. Exceptions declared on the synchronous side, such as RetryableException,
 * arrive through onFailure instead of being thrown here. Arguments match by position, so
 * parameters with different names here still fill the synchronous method's slots in order.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileManagerServiceAsync {

   void upload(String type, String path, String name, boolean zipEnabled, AsyncCallback<SearchOptions> callback);

   void getFileProperties(String path, AsyncCallback<FilterSettings> callback);

   void rename(String type, String path, String newName, AsyncCallback<String> callback);

   void getSettings(AsyncCallback<UploadSettings> callback);

   void saveOptions(String type, String plan, FileOptions options, AsyncCallback<FileOptions> callback);

   void searchFilesAsText(String type, String path, String[] includeFilters, boolean includeFolders, int recordLimit,
         boolean recurse, String dateFrom, String dateTo, String prefix, String contentFilter, String suffix,
         String owner, boolean readonly, AsyncCallback<String> callback);

   void createFolder(String type, String path, String folderName, AsyncCallback<String> callback);

   void listRoots(AsyncCallback<AccessFlags[]> callback);

   void listFiles(String type, String path, AsyncCallback<FileEntry[]> callback);

   void move(String type, String path, String targetType, String targetPath, AsyncCallback<String> callback);

   void searchFiles(String type, String path, String[] includeFilters, boolean includeFolders, int recordLimit,
         boolean recurse, String dateFrom, String dateTo, String prefix, String contentFilter, String suffix,
         String owner, boolean readonly, AsyncCallback<RecordInfo> callback);

   void loadConfig(AsyncCallback<ServerInfo2> callback);

   void share(String[] recipients, String message, String type, String[] items, AsyncCallback<String> callback);

   void getFile(boolean preview, String type, String path, String namePassword, AsyncCallback<ToggleState> callback);

   void getFileInfo(String type, String path, String name, AsyncCallback<ItemGroup> callback);

   /**
    * ItemPickerDialog calls this and treats only a true result as a passed check.
    */
   void verifyPassword(String type,String path, String filePath, String password, AsyncCallback<Boolean> callback);

   void zip(boolean overwrite, String type, String path, String[] items, AsyncCallback<String> callback);

   /**
    * The two strings after path fill the synchronous method's label and Base64 content slots, and
    * offset and size map to its offset and length.
    */
   void append(String type, String path, String userId, String token, long offset, long size, AsyncCallback<FileListing> callback);

   void zipArchive(String type, String path, String archiveName, String[] items, AsyncCallback<String> callback);

   void deleteItems(String type, String path, String[] items, AsyncCallback<String> callback);

   void readFile(String type, String path, AsyncCallback<String> callback);

   void listVersions(String type, String path, String folder, AsyncCallback<FolderItem[]> callback);

   void copy(String type, String path, String targetType, String targetPath, AsyncCallback<String> callback);

   void extractArchive(String type, String path, String[] items, AsyncCallback<String> callback);

   void getHomeFolder(String type, AsyncCallback<String> callback);

   void setPermission(String path,int permission, AsyncCallback<String> callback);

   /**
    * With a Void callback, onSuccess receives null, so only completion matters.
    */
   void touchFile(String type, String path, String fileName, AsyncCallback<Void> callback);

}
