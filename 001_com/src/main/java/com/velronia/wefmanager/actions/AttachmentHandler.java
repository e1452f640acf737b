/*
 * Serves one file download: it decodes the requested name, checks access, resolves the name to a
 * file under either the session's upload area or a cache entry's folder, and streams it from an
 * optional offset. execute() drives the whole path and shares state with the helpers only through
 * request and session attributes and the inherited request, response and dispatcher. After a
 * transfer, logDownload builds a recipient list, fills an email template read by readSettingsFile
 * or readConfigFile, and sends it. queueDownloads sets request attributes and then calls
 * logDownload for a batch of files before notifying upload listeners.
 */
package com.velronia.wefmanager.actions;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.journal.FileOperation;
import com.velronia.journal.JournalManager;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.util.HtmlDocument;
import com.velronia.util.MimeTypeMap;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.handlers.FileAccessAction;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.AlertManager;
import com.velronia.wefmanager.license2.EmailSender;
import com.velronia.wefmanager.license2.LicenseStore;
import com.velronia.wefmanager.upload2.UploadNotifier;
import com.velronia.wefmanager.branding.OptionState;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.storage.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Relies on the inherited request, response and dispatcher fields, so each method is only
 * meaningful while a request is being handled.
 */
public class AttachmentHandler extends FileAccessAction {        
    private static final String EMPTY_VALUE = "";
    public static final String EMPTY_STRING = "";

    @Override
    public boolean execute() {  
              
        // Name of the requested file: query parameter first, then the attribute set by the dispatcher.
        String fileName = request.getParameter(StringDecoder.decode(""));
        // The request attribute is consulted only when the query parameter is absent, so an
        // explicit parameter always wins.
        if (fileName == null)
        fileName = (String)request.getAttribute("");
		
        // With neither source present, the request and session attributes are dumped into an
        // error-level log to help trace the caller; returning true marks the request as handled.
        if (fileName == null) {
            sendNotFound(); // Bad request
            LoggingFW.log(40000, this, StringDecoder.decode("")+dumpRequestAttributes()+StringDecoder.decode("")+dumpSessionAttributes());            
            return true;
        }

        // The file name arrives either Base64 encoded or HTML escaped.
	    try {
	        // Base64 decoding is chosen only when a second parameter equals a specific value. An
	        // UnsupportedEncodingException leaves the name exactly as received, neither decoded
	        // nor unescaped.
	        if (request.getParameter(StringDecoder.decode(""))!=null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")))
	            fileName = new String(Base64Files.decode(fileName.toCharArray()), "");	
	        else
	            fileName = StringEscapeUtils.unescapeHtml(fileName);
        }
        catch (UnsupportedEncodingException e) {
            // Continue with the original filename
        }	

        // Access is checked before any path handling, so a refused user gets an alert with
        // severity 4 and never reaches the file system.
        if (!checkAccess()) {
            AlertManager.getInstance().sendIfEnabled(request, 4, StringDecoder.decode("")+fileName, dispatcher.getUsername());
            sendUnauthorized();
            return true;
        }
        
        // Reject names that try to leave the repository
        if (fileName.indexOf(StringDecoder.decode(""))>=0 || fileName.indexOf(StringDecoder.decode(""))>=0) {
            // This branch does not return early; control falls through to the final return true
            // after the not-found page and the severity 2 alert.
            sendNotFound();
            AlertManager.getInstance().sendIfEnabled(request, 2, StringDecoder.decode("")+fileName, dispatcher.getUsername()==null?StringDecoder.decode(""):dispatcher.getUsername());
        }
        else {
            // The upload-area flag depends on one parameter value; every later step branches on
            // it.
            boolean isUploadDirectory = (request.getParameter("")!=null && request.getParameter("").equals(StringDecoder.decode("")))?true:false;
            if (isUploadDirectory) { 
                // The file lives in the session's upload folder
                File psudoUploadedFile = new File(StoragePaths.STORAGE_DIR, request.getSession().getId() + "" + fileName);
                // The canonical containment check catches names that still escape the upload
                // folder after the substring filter above.
                if (!isInsideFolder(new File(StoragePaths.STORAGE_DIR, ""), psudoUploadedFile)) {
                    AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                    sendNotFound();
                }
                else if (psudoUploadedFile.exists()) {
                    long t = System.currentTimeMillis();
                    // The transfer time is measured around sendFile, and logDownload runs only
                    // when the request carries a cache key attribute to resolve the entry.
                    boolean sent=sendFile(psudoUploadedFile, true, fileName);
                    String cacheEntryKey;
                    if ((cacheEntryKey = (String)request.getAttribute(""))!=null) {
                        CacheEntry2 currentEntry = lookupRepository(cacheEntryKey);
                        logDownload(currentEntry, cacheEntryKey, psudoUploadedFile, sent, System.currentTimeMillis()-t);
                    }
                }
                else {
                    AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                    sendNotFound();
                }

                // The upload branch always returns here, so below this point isUploadDirectory is
                // false and the later tests on it reduce to their other operand.
                return true;
            }
            
            // The session's root directory acts as a required prefix: a name not starting with it
            // is refused with a severity 2 alert.
            String rootDir = (String)request.getSession().getAttribute("");

            if (!isUploadDirectory && !fileName.startsWith(rootDir)) {
                AlertManager.getInstance().sendIfEnabled(request, 2, StringDecoder.decode("")+fileName, dispatcher.getUsername());
                sendUnauthorized();
                return true;
            }
            
            // expect <cacheEntryKey>$<relative path>
            LoggingFW.log(10000, this, StringDecoder.decode("")+fileName);
            // The name splits at the first '$'. For example, with root "abc" and name
            // "abc$docs/a.txt", the key is "abc" and the path is "docs/a.txt" relative to the
            // entry folder.
            int folderSeparator = fileName.indexOf('$');
            
            if (!isUploadDirectory && folderSeparator<0) {
                AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                sendNotFound();
                return true;
            }

            String cacheEntryKey = fileName.substring(0, folderSeparator);
            // lookupRepository chooses between a request-based and a root-based lookup, depending
            // on whether the session has a root directory.
            CacheEntry2 currentEntry = lookupRepository(cacheEntryKey);
            
            if (currentEntry==null) {    
                AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                sendNotFound();
                return true;
            }
            
            // get the actual path to the file while removing the cacheEntryKey prefix and the separator
            File currentFile = new File(currentEntry.getPath(), fileName.substring(1+folderSeparator));
            // Canonical resolution rejects relative paths such as "abc$../x" that climb out of the
            // entry folder.
            if (!isInsideFolder(new File(currentEntry.getPath()), currentFile)) {
                AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                sendNotFound();
                return true;
            }
            
            // If the entry is marked as Hidden, copy the file to a temp folder first.
            File tempFile = null;
            File fileToSend;
            // Hidden entries are never sent from their real location; copyWithPermission writes a
            // plain copy into a fresh unique temp directory. If that fails, the method returns
            // false without forwarding any page.
            if (currentEntry.isHidden()) {
                tempFile = TempFileManager.getInstance().createUniqueDir();
                fileToSend = new File(tempFile, currentFile.getName());
                if(!copyWithPermission(rootDir, currentFile, fileToSend)) {
                    LoggingFW.log(40000, this, StringDecoder.decode("")+currentFile);
                    return false;
                }
            }
            else {
                fileToSend = currentFile;
            }
            
            // Import mode has several effects: the file is sent without inline display,
            // prepareForTransfer skips tag stripping, and no download email is sent.
            String importMode=request.getParameter(StringDecoder.decode("")); 
            boolean isImportMode = importMode!=null && importMode.equals(StringDecoder.decode(""));
            
            // A directory or a missing path, including a temp copy that was not produced, falls to
            // the not-found branch.
            if (fileToSend.exists() && fileToSend.isFile()) {
                // The audit entry records the repository path, not the temp copy, so logs stay
                // meaningful for hidden entries.
                AuditLogger.getInstance().log(request, 11, currentFile.getPath());
                
                long t = System.currentTimeMillis();
                
                // optional start offset of the transfer
                long offset = 0;
                // Only a numeric parameter sets the offset; anything else leaves the transfer
                // starting at byte 0.
                if (request.getParameter(StringDecoder.decode(""))!=null && FileUtils.isNumeric(request.getParameter(StringDecoder.decode(""))))
                    offset = Long.parseLong(request.getParameter(StringDecoder.decode("")));
                
                // The running total is advanced only if the session already tracks it, for example
                // 1000 plus a 250-byte file gives 1250. Tracking also suppresses the single-file
                // notification after the send.
                Long currentSize = (Long)request.getSession().getAttribute(StringDecoder.decode(""));
                boolean sessionTransferUpdated = false;
                if (currentSize != null) {
                    // Add the size of this file to the session's running total
                    request.getSession().setAttribute(StringDecoder.decode(""), new Long(currentSize.longValue() + currentFile.length()));
                    sessionTransferUpdated = true;
                }
                                
                String userAgent = request.getHeader(StringDecoder.decode(""));
                String agentStaticServer;
                // The prefix is chosen in order: an active transfer marker in the session first,
                // then a case-insensitive match on the agent header, otherwise the default. The
                // prefix is prepended to the agent string recorded in the journal.
                if (hasActiveTransfer())
                    agentStaticServer = "";
                else if (userAgent !=null && userAgent.equalsIgnoreCase(StringDecoder.decode("")))
                    agentStaticServer = ""; 
                else
                    agentStaticServer = "";
                
                userAgent = agentStaticServer + userAgent;                  
            
                // Record the download in the journal
                JournalManager.getInstance().record(null, currentFile, FileOperation.DOWNLOAD, dispatcher.getUsername()==null?getDefaultOwner():dispatcher.getUsername(),
                        ClientAddress.getClientAddress(request), userAgent, getRequestedUser(), cacheEntryKey, 2);
                                    
                // The file passed on may be a tag-stripped temp copy from prepareForTransfer,
                // while offset lets a client resume a partial download.
                boolean sent = sendFileFromOffset(prepareForTransfer(fileToSend, isImportMode), 
                        !isImportMode, // display it in browser or prompt user for download
                        null, /* let dispatcher determine the file name */ 
                        offset);
                
                if (!isImportMode)
                    logDownload(currentEntry, cacheEntryKey, currentFile, sent, System.currentTimeMillis()-t);
                
                // Listeners hear about the file only when bytes were sent and the session total
                // was not already updated.
                if(!sessionTransferUpdated && sent) {
                    UploadNotifier.getInstance().notifySingleFile(request, currentFile, 1, dispatcher.getUsername()==null?getDefaultOwner():dispatcher.getUsername(), 1, this, null);
                }

                // tempFile is non-null only for hidden entries, so only their decrypted copies are
                // removed after the send.
                if (tempFile != null)
                    FileUtils2.deleteRecursively(tempFile);
            }
            else {
                AuditLogger.getInstance().log(request, 14, StringDecoder.decode("")+fileName);
                sendNotFound();
            }
        }
        return true;    
    }

    @Override
    protected void sendNotFound() {
        // Not-found responses are forwarded by the dispatcher to a fixed page rather than written
        // as an HTTP error here.
        dispatcher.forward(StringDecoder.decode(""), request, response);
    }
    
    /**
     * Produces a readable copy of source at dest only if the current user can access rootDir. The
     * decryptor's result code decides the outcome: 1 logs success, -3 copies the file unchanged,
     * and -4 or any other code logs and returns false.
     */
    public boolean copyWithPermission(String rootDir, File source, File dest) {
        if (AccountManager.getInstance().canAccess(rootDir, getCurrentUser())) {
            int success;
            if ((success=new FileEncryptor().decryptFile(source, dest, LicenseStore.getInstance().getEncryptionKey())) == 1) // decryption was successful
                LoggingFW.log(10000, "", StringDecoder.decode("")+source);
            else if (success == -4) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                return false;
            }
            else if (success == -3) {
                // the source is not encrypted, copy it as is
                try {
                    FileUtils.copyFile(source, dest);
                }
                catch (IOException e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
                }                
                LoggingFW.log(10000, "", source+StringDecoder.decode(""));
            }
            else {
                LoggingFW.log(40000, this, StringDecoder.decode("")+source+StringDecoder.decode("")+success);
                return false;
            }
        }
        else return false;
        return true;
    }
    
    /**
     * Sends a download notification to the monitors of the accessed repository. Nothing
     * is sent when the session carries the attribute that suppresses logging.
     **/
    private void logDownload(CacheEntry2 currentEntry, String cacheKey, File currentFile, boolean sent, long timeToTransfer) {
        // The early return still leaves a level 20000 trace with the file's absolute path.
        if (request.getSession().getAttribute(StringDecoder.decode(""))!=null) {
            LoggingFW.log(20000, this, StringDecoder.decode("") + currentFile.getAbsolutePath());
            return;
        }
        
        // Collect the labels of the locked items as recipients
        StringBuffer recipientList = new StringBuffer();
        
        // Each locked item contributes its label, and a decoded separator goes between labels, so
        // one locked item yields a list with no separator.
        for (int i=0;i<currentEntry.getItems().size(); i++) {
            if (((OptionState)currentEntry.getItems().get(i)).isLocked()) {
                if (recipientList.length()!= 0)
                    recipientList.append(StringDecoder.decode("")).append(((OptionState)currentEntry.getItems().get(i)).getLabel());
                else
                    recipientList.append(((OptionState)currentEntry.getItems().get(i)).getLabel());
            }
        }
        
        // Add the entry passed by the Dispatcher if it is not already in the recipient list.
        if (request.getAttribute("") != null) {
            // The dispatcher's key is shown by its folder title when a folder exists, otherwise by
            // the raw key.
            String origCacheKey = (String)request.getAttribute("");
            CacheFolder cacheFolder = AccountManager.getInstance().findFolder(origCacheKey);
            String labelToUse;
            if (cacheFolder!=null)
                labelToUse = cacheFolder.getTitle();
            else {
                labelToUse = origCacheKey;
            }

            // The duplicate test is a case-insensitive substring match: with list "Sales, Ops", a
            // label "sales" or even "Sal" is not appended again.
            if (recipientList.toString().toLowerCase().indexOf(labelToUse.toLowerCase()) == -1) {
                if (recipientList.length()!= 0)
                    recipientList.append(StringDecoder.decode("")).append(labelToUse);
                else
                    recipientList.append(labelToUse);
            }
        }
        
        // With no recipients, no template is read and no email is sent.
        if (recipientList.length()== 0) return;
        
        // A settings file with content selects the text-only path; a missing or empty one switches
        // to the config file and the notification path.
        String emailBody = readSettingsFile();
        boolean sendAsTextOnly = true;
		
        if (emailBody == null || emailBody.isEmpty())
		{
            emailBody = readConfigFile();
            sendAsTextOnly = false;
        }            
        
        String filepath = request.getAttribute("")==null?StringDecoder.decode(""):(String)request.getAttribute("");        
        String relativePath = request.getAttribute("")==null?StringDecoder.decode(""):(String)request.getAttribute("");
        String extraInfo = "";

        String sessionGroup;
        // A session group that differs from the relative path is merged in: it replaces an empty
        // or specific-literal path, and otherwise is joined with it, with an extra suffix in text
        // mode.
        if ((sessionGroup = (String)request.getSession().getAttribute("")) != null && !sessionGroup.equalsIgnoreCase(relativePath)) {
            if (relativePath.isEmpty() || relativePath.equalsIgnoreCase(StringDecoder.decode("")))
                relativePath = sessionGroup;
            else if (sendAsTextOnly)
                relativePath = sessionGroup + StringDecoder.decode("") + relativePath + StringDecoder.decode("");
            else
                relativePath = sessionGroup + StringDecoder.decode("") + relativePath;
        }
        String sessionFilepath;
        // Session values, when present, override the request-derived file path and extra
        // information.
        if ((sessionFilepath = (String)request.getSession().getAttribute("")) != null)
            filepath = sessionFilepath;
        String sessionExtraInfo;
        if ((sessionExtraInfo = (String)request.getSession().getAttribute("")) != null)
            extraInfo = sessionExtraInfo;
                
        String emailSubject = Settings.getInstance().getValue(StringDecoder.decode(""), StringDecoder.decode(""));
        String username = dispatcher.getUsername();
        CacheFolder userFolder = AccountManager.getInstance().findFolder(username);
         
        Hashtable ht = new Hashtable();
        // The user folder's description is used only when the folder exists under a name different
        // from the username; otherwise a decoded default goes in.
        if (userFolder!=null && !userFolder.getName().equalsIgnoreCase(dispatcher.getUsername()))
            ht.put("", userFolder.getDescription());
        else            
            ht.put("", StringDecoder.decode(""));
            
        String ipAddress;
        // When a system property matches a literal, the address is extracted from a request header
        // if that header is non-empty; otherwise the direct client address is used.
        if (System.getProperty("","").equals(StringDecoder.decode(""))) {
            String xForwardedFor;
            if ((xForwardedFor = request.getHeader(StringDecoder.decode("")))!=null && xForwardedFor.length()!=0)
                ipAddress = FileUtils.extractAddress(xForwardedFor, true);
            else
                ipAddress = ClientAddress.getClientAddress(request);
        }
        else
            ipAddress = ClientAddress.getClientAddress(request);
        
        boolean lastPerson = false;
        // Depending on which literal the key matches, it is replaced by a display value, and the
        // second case also sets lastPerson so the template shows the bare file name instead of the
        // entry-relative path.
        if (cacheKey.equals(""))
            cacheKey = StringDecoder.decode("");
        else if (cacheKey.equals(""))
        {
            cacheKey = StringDecoder.decode("");
            lastPerson = true;
        }
        
        // File details come from the first available source: one request attribute, then another
        // group of request attributes, and finally currentFile itself.
        if (request.getAttribute("") != null) {            
            ht.put("", StringDecoder.decode(""));
            ht.put(StringDecoder.decode(""), (String)request.getAttribute(""));
            ht.put(StringDecoder.decode(""),     FileUtils.formatSize(currentFile.length()));            
        }
        else if (request.getAttribute(StringDecoder.decode("")) != null)
        {
            ht.put("", (String)request.getAttribute(StringDecoder.decode("")));
            ht.put(StringDecoder.decode(""),     (String)request.getAttribute(StringDecoder.decode("")));
            ht.put(StringDecoder.decode(""), (String)request.getAttribute(StringDecoder.decode("")));                                
        }
        else {            
            ht.put("", currentFile.getName());
            if (lastPerson)
                ht.put(StringDecoder.decode(""), currentFile.getName());
            else
                ht.put(StringDecoder.decode(""), currentEntry.relativePath(currentFile));
            ht.put(StringDecoder.decode(""), FileUtils.formatSize(currentFile.length()));                            
        }
        
        ht.put(StringDecoder.decode(""), filepath);
        ht.put(StringDecoder.decode(""), relativePath);
        ht.put(StringDecoder.decode(""), extraInfo);
        ht.put(StringDecoder.decode(""), cacheKey);
        ht.put(StringDecoder.decode(""), FileUtils.formatDuration(timeToTransfer));
        ht.put(StringDecoder.decode(""), ipAddress);
        // The sent flag becomes one of two literals in the message.
        ht.put("", sent ? StringDecoder.decode("") : StringDecoder.decode(""));
        ht.put(StringDecoder.decode(""), getServerUrl()); 

        // The template filler receives a mode literal matching the chosen path, so placeholders
        // are filled for either text or HTML output.
        emailBody = FileUtils.fillTemplate(emailBody, ht, sendAsTextOnly?StringDecoder.decode(""):StringDecoder.decode(""));  // for both text and html conversion                      
        int state;
        if (sendAsTextOnly)
            state = new EmailSender().sendMessageQuietly(recipientList.toString(), emailSubject, emailBody);
        else
            state = new EmailSender().sendNotification(recipientList.toString(), emailSubject, emailBody);
            
        // A result of 3 from either sender is logged at error level; no other result is checked.
        if (state == 3)
            LoggingFW.log(40000, this, StringDecoder.decode("") );
    }
    
    /**
     * Compares canonical paths, which removes ".." segments and resolves links. Appending the
     * separator keeps a sibling like "/data/repo2" from matching base "/data/repo"; the base
     * itself also counts as inside. An IOException yields false, so unresolvable paths are
     * refused.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    private boolean hasActiveTransfer() {
        // Only the presence of the session attribute matters, not its value.
        if (request.getSession().getAttribute("")!=null)
            return true;
        else
            return false;
    }
    
    /** 
     * Finds the cache entry for the given key, using the session's root directory when present.
     */
    private CacheEntry2 lookupRepository(String cacheEntryKey) {
        String rootDir = (String)request.getSession().getAttribute("");
        
        // Without a session root, the entry is resolved from the request; otherwise the key is
        // looked up under that root.
        if (rootDir == null)
            return AccountManager.getInstance().lookupEntry(cacheEntryKey, request);
        else 
	        return AccountManager.getInstance().findEntry(cacheEntryKey, rootDir);
    }
    
    /**
     * Determine the username for the requested file, or a default value if it is not set.
     */
    private String getRequestedUser() {
        String requestedUser = (String)request.getAttribute("");
        // Null and empty are treated alike, so the journal always receives a non-empty value.
        if (requestedUser == null || requestedUser.isEmpty())
            requestedUser = StringDecoder.decode("");
        return requestedUser;
    }
       
    /**
     * Logs the download of the supplied list of files and notifies the listeners.
     */
    public void queueDownloads(String cacheEntryKey, String relativePath, String filesSeparatedByNewLine, boolean lastPerson, boolean importMode, long timeToTransfer) {        
        // logDownload reads these request attributes, so they must be set before it is called.
        request.setAttribute(StringDecoder.decode(""), relativePath);
        request.setAttribute(StringDecoder.decode(""), filesSeparatedByNewLine);
        CacheEntry2 cacheEntry = lookupRepository(cacheEntryKey);
        // A null file is passed, so the batch details come from the attributes just set rather
        // than from one file.
        logDownload(cacheEntry, cacheEntryKey, null, lastPerson, timeToTransfer);
        
        File relativeRoot;
        // A blank or whitespace-only relative path resolves the files against the entry root
        // itself.
        if (relativePath == null || relativePath.trim().length() == 0)
            relativeRoot = new File(cacheEntry.getPath());
        else 
            relativeRoot = new File(cacheEntry.getPath(), relativePath);
        
        // Each listed name becomes a File under relativeRoot, and the listeners receive the whole
        // list in one call.
        List fileList   = FileUtils.splitList(filesSeparatedByNewLine);
        List partialList= new ArrayList();
        for (int i=0; i<fileList.size(); i++)
            partialList.add(new File(relativeRoot, (String)fileList.get(i)));
       
        UploadNotifier.getInstance().notifyListeners(request, partialList, 1, dispatcher.getUsername()==null?StringDecoder.decode(""):dispatcher.getUsername(), 1, this, null);              
    }
    
    
    private String readConfigFile() {
	    // The file is expected in the home directory. When it is missing, it is seeded from a
	    // resource in the config directory; if seeding fails, a backup is renamed into place, and
	    // only when that also fails is a decoded fallback text returned.
	    File fileToRead = new File(ServerConfig.getInstance().getHomeDirPath() + StringDecoder.decode(""));
	    File backupFile = AccessRouter.getInstance().findBackup(fileToRead, StringDecoder.decode(""));

	    if (!fileToRead.exists()) {		    
		    try {
			    FileUtils.writeFile(fileToRead, FileUtils.loadResource(ServerConfig.getInstance().getConfigDir() + StringDecoder.decode("")));
		    }
		    catch (VelroniaException e) {
			    boolean restoredFromBc = false;
			    if (backupFile!=null && backupFile.renameTo(fileToRead)) {
				    restoredFromBc = true;
				    LoggingFW.log(30000, this, StringDecoder.decode(""));
			    }
			    if (!restoredFromBc) {
				    LoggingFW.log(40000, this, StringDecoder.decode(""));
				    return StringDecoder.decode("");
			    }
		    }
	    }
    	
	    try {
		    // A read failure is logged with its stack trace and yields the same decoded fallback
		    // text, so callers always get a string.
		    return FileUtils.readFile(fileToRead);
	    }
	    catch (IOException e) {
		    LoggingFW.logException(40000, this, e.getMessage(), e);
		    return StringDecoder.decode("");
	    }    	
    }

    private String getCurrentUser() {
        // The session value is used as the user only when a request attribute also equals a
        // specific literal; otherwise the dispatcher's username is returned.
        if (request.getSession().getAttribute("")!=null) {
            if (request.getAttribute("")!=null && request.getAttribute("").toString().equalsIgnoreCase(StringDecoder.decode("")))
                return request.getSession().getAttribute("").toString();
        }
        return dispatcher.getUsername();
    }
    
    private String readSettingsFile() {
        File fileToRead = new File(ServerConfig.getInstance().getHomeDirPath() + StringDecoder.decode(""));    	

        if (!fileToRead.exists()) {		    
		    try {
			    // A missing settings file is seeded from a config-directory resource. Failure to
			    // seed or to read returns null, which logDownload treats as a reason to switch to
			    // the config template.
			    FileUtils.writeFile(fileToRead, FileUtils.loadResource(ServerConfig.getInstance().getConfigDir() + StringDecoder.decode("")));
		    }
		    catch (VelroniaException e) {
                LoggingFW.log(30000, this, StringDecoder.decode(""));
                return null;
            }
        }

        try {
            return FileUtils.readFile(fileToRead);
        }
        catch (IOException e) {
            LoggingFW.logException(40000, this, e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Writes the given file with its tags removed into a temp file and returns the temp file.
     */
    private File decryptToTemp(File file) {    
        // Despite the name, no decryption happens: the file's text is parsed, its tags are
        // removed, and the result is written to a new temp file.
        File clonedFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), true, file.getName());
        
        try {
            String buffer = FileUtils.readFile(file);
            HtmlDocument html = new HtmlDocument(buffer);
            html.removeTags();
            FileUtils.writeFile(clonedFile, html.getHtml());
            return clonedFile;
        }
        catch (IOException e)
        {
            // On a read or write error the failure is logged and the temp file is still returned
            // to the caller.
            LoggingFW.log(40000, this, StringDecoder.decode("") + file);
            return clonedFile;
        }
    }    
    
    /**
     * Checks whether the current user may access the repository root stored in the session.
     */
    protected boolean checkAccess() {
        // A specific request attribute bypasses all other checks.
        if (request.getAttribute(StringDecoder.decode(""))!=null)
	        return true;

    	String uploaddirfile = (String)request.getSession().getAttribute("");
        String groupName = dispatcher.getUsername();    
    
        CacheFolder cacheFolder = AccountManager.getInstance().findFolder(groupName);
        // Without a folder for the current username, access is refused.
        if (cacheFolder == null)
            return false;    
    
        List entries = cacheFolder.getEntries();

       // Any entry whose prefix starts the session's upload path and is not public denies access;
       // with no matching entry, access is granted.
       for (int i=0;i<entries.size(); i++) {
            if (uploaddirfile.startsWith(((CacheEntry)entries.get(i)).getPrefix()))
                if (!((CacheEntry)entries.get(i)).isPublic())
                    return false;
        }
        return true;
    }
 
    /**
     * Returns a default owner name when no user is logged in.
     */
    private String getDefaultOwner() {
        String rootDir;
        CacheFolder cacheFolder;
        // The request attribute is resolved to a folder title when a folder exists; otherwise the
        // attribute value itself is used.
        if ((rootDir=(String)request.getAttribute("")) != null) {
            // this is a hashed value. find the raw name
            cacheFolder = AccountManager.getInstance().findFolder(rootDir);
            if (cacheFolder!=null)
                rootDir = cacheFolder.getTitle();
        }

        if (rootDir == null) {
            // When no attribute is present, a decoded default name is used so the journal always
            // has an owner.
            rootDir = StringDecoder.decode("");
        }
        return rootDir;
    }

    private File prepareForTransfer(File currentFile, boolean htmlWillBeDisplayed) {            
        // The file is rewritten only when a system property matches a literal and the file will be
        // displayed; in every other case it is sent unchanged.
        if (!System.getProperty("","").equals(StringDecoder.decode("")))
            return currentFile;

        if (!htmlWillBeDisplayed)
            return currentFile;

        MimeTypeMap mimeTypeMap = new MimeTypeMap();
        // The MIME map is filled by loadProperties before lookup; a type ending in a specific
        // suffix routes the file through decryptToTemp.
        loadProperties(mimeTypeMap);
        String mimeType = mimeTypeMap.getContentTypeFor(currentFile.getName());
        if (mimeType.endsWith(""))
            return decryptToTemp(currentFile);            
                
        return currentFile;
    }

    @Override
    protected void sendUnauthorized()
    {
        // Unauthorized responses are forwarded to a fixed page, in the same way sendNotFound
        // forwards.
        dispatcher.forward(StringDecoder.decode(""), request, response);
    }
}
