package com.velronia.ajaxfe.contract;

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

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileManagerServer {

    /**
     * Returns list of active clients (users)
     */
    public ActiveClientsHolder fetchActiveClients (HttpServletRequest req, String folder);
    
    /**
     * Releases resources held by this server
     */
    public void decommission ();
    
    /**
     * Returns config parameters that are helpful to the client side.
     */
    public ConfigParamHolder getConfigParameters (HttpServletRequest req, HttpServletResponse resp);
    
    /**
     * Returns the next password that must be asked
     * Note that the index starts with 1 and not 0.
     */
    public String downloadPreReqAnswer (HttpServletRequest req, String answer, int index) throws AFEException;

    /**
     * Returns the next password that must be asked
     */
    public String downloadPreReqQuestion (HttpServletRequest req, String folder, String fileName, String[] errorMessage) throws AFEException;
    
    /**
     * aborts an upload
     */
    public void abortUpload (HttpServletRequest req, String fileName, String progID, String folderName);
    
    /**
     * Creates a new folder and returns its full name
     */
    public String newFolder(HttpServletRequest request, String folderName, String newFolderName, String progID) throws AFEException;

    /**
     * Returns the actual name of the file specified
     * @throws AFEException 
     */
    public String verifyPath(HttpServletRequest req, String fileName, String progID) throws AFEException;
    
    /**
     * Returns a list of files and folders in the directory specified by folderName. 
     */
    public FileHolder[] getFiles(HttpServletRequest request, String folderName, String sortField, String descending) throws AFEException;

    /**
     * Locks or releases the file specified by fileName
     */
    public LockFileStatus lockOrRelease(HttpServletRequest req, boolean lock, String folderName, String fileName, String progID);
    
    /**
     * Cuts or copies the specified files
     * @param forCopy
     * @param req
     * @param folderName
     * @param returnFolder
     * @param fileNames
     * @return
     */
    public String cutOrCopy (boolean forCopy, HttpServletRequest req, String folderName, String returnFolder, String[] fileNames) throws AFEException;

    /**
     * sets the note associated with the file specified
     */
    public String setFileNote(HttpServletRequest req, String folderName, String fileName, String note, String progID);
    
    /**
     * Deletes the specified files
     */
    public String deleteFile(HttpServletRequest request, String fileName, String progID, String[] files) throws AFEException;
    
    /**
     * Renames the file specified
     */
    public String rename(HttpServletRequest request, String folderName, String fileName, String progID, String newName) throws AFEException;
    
    /**
     * Returns a String representing the quota data.
     */
    public String getQuotaValue(HttpServletRequest request, String progID) throws AFEException;
    
    /**
     * Returns the note associated with the file specified
     */
    public FileNoteHolder fetchFileNote(HttpServletRequest req, String folderName, String fileName, String progID, boolean concatenate); 

    /**
     * returns a list of versions for a given file including the current version.
     */
    public FileVersionHolder fetchFileVersions (HttpServletRequest req, String fileName, String folderName, String progID);
    
    /**
     * Returns a list of direct sub-folders in the the directory specified by folderName. 
     */
    public FolderHolder[] getFolders(HttpServletRequest req, String folderName, String progID) throws AFEException;
    
    /**
     * Returns a list of file mounting points 
     */
    public MountingPoint[] getMountingPoints(HttpServletRequest request) throws AFEException;
    
    /**
     * Returns a String representing the name of the user currently logged in.
     */
    public String getLoggedInUserName(HttpServletRequest request) throws AFEException;

    /**
     * Unzips the specified zip file
     */
    public String unzipFiles(HttpServletRequest req, String zipName, String progID, String destiantionFolder) throws AFEException;
    
    /**
     * Synchronizes the source folders with the target folder
     */
    public String synchronizeFiles(HttpServletRequest req, String[] sourceFolders, String targetFolder, String progID, String[] excludes);
    
    /**
     * Zips the specified files
     */
    public String zipFiles(HttpServletRequest req, String zipName, String progID, String destiantionFolder, String[] fileNames) throws AFEException;
    
    /**
     * Pastes previously cut or copied files into the target folder
     */
    public PasteOptions paste(HttpServletRequest request, String targetFolder, String progID, PasteOptions options) throws AFEException;
    
    /**
     * Generates a public link and returns a string to be displayed/emailed, etc.
     */
    public String generatePublicLink(HttpServletRequest request, 
                                     String progID, 
                                     String fileName, 
                                     String[] keys, 
                                     boolean downloadOnly, 
                                     int duartionDay, 
                                     boolean notify, 
                                     String msgContent, 
                                     String downDeletePassword, 
                                     String subject,
                                     String fromAddress,
                                     String toAddresses,
                                     String ccAddresses,
                                     boolean markLinkAsObsored) throws AFEException;

    
    /**
     * Generates a public link and returns its meta data.
     */
    public PublicLinkMeta generatePublicLinkWithMeta(HttpServletRequest request, 
                                                     String progID, 
                                                     String fileName, 
                                                     String[] keys, 
                                                     boolean downloadOnly, 
                                                     int duartionDay, 
                                                     boolean notify, 
                                                     String msgContent, 
                                                     String downDeletePassword, 
                                                     String subject,
                                                     String fromAddress,
                                                     String toAddresses,
                                                     String ccAddresses,
                                                     boolean markLinkAsObsored);

    
    /**
     * Returns the status of the file currently being uploaded.
     */
    public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request);
    
    /**
     * Verifies the encryption password for the file specifed
     */
    public boolean verifyEncryptionPassword(HttpServletRequest request, String folderName, String progID, String pass, String fileName);
    
    /**
     * Searches the name of a file or text in a file in under "folderName" and sub-folders
     * @param req
     * @param folderName
     * @param progID
     * @param q
     * @param fileName
     * @param startDate
     * @param endDate
     */
    public SpecialFileHolder searchFiles (HttpServletRequest req, String folderName, String progID, String q, String fileName, long startDate, long endDate);

	/**
	 * Gets the file for the given folder and given file name.
	 */
	public File getFilePath(HttpServletRequest request, String folderName,
			String fileName);
}
