/*
 * Serves the GWT RPC calls of FileManService on the server. Each call method reads the HTTP
 * request that RemoteServiceServlet holds for the running call and hands it to the shared
 * FileManager instance, with the client's arguments unchanged, then returns FileManager's result
 * as the RPC reply. The servlet declares no fields of its own, so all file handling happens behind
 * FileManager. The one method with its own logic chooses where the serialization policy file is
 * looked up, so that calls arriving under a URL other than the module base still get a policy.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ActiveClientsHolder;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileManService;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.LockFileStatus;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PublicLinkMeta;
import com.velronia.ajaxfe.client.SpecialFileHolder;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The 'service' that implements the server side of FileManService.
 */
public class FileManServiceImpl extends RemoteServiceServlet implements FileManService {


	/**
	 * getThreadLocalRequest is only valid while this RPC call runs on the servlet thread, so it is
	 * read per call and passed on rather than stored; every delegating method below follows the
	 * same pattern.
	 */
	@Override
	public FileHolder[] getFiles(String folderName, String sortField, String descending) throws AFEException{
		return FileManager.getInstance().getFiles(this.getThreadLocalRequest(), folderName, sortField, descending);
	}
	
	@Override
	public String unzipFiles(String zipName, String progID, String destiantionFolder) throws AFEException {
		return FileManager.getInstance().unzipFiles(this.getThreadLocalRequest(), zipName, progID, destiantionFolder);
	}

	/**
	 * The RPC name is plural, but it forwards to FileManager.abortUpload with the same three
	 * arguments in the same order.
	 */
	@Override
	public void abortUploads(String fileName, String progID, String folderName) throws AFEException {
		FileManager.getInstance().abortUpload(getThreadLocalRequest(), fileName, progID, folderName);
	}

	@Override
	public Boolean verifyEncryptionPassword(String folderName, String progID, String pass, String fileName) throws AFEException {
		return FileManager.getInstance().verifyEncryptionPassword(getThreadLocalRequest(), folderName, progID, pass, fileName);
	}

	/**
	 * Adjusts the location of the serialization policy file when the request URL does not
	 * start with the module base URL (e.g. when requests are forwarded by a proxy). In that
	 * case the policy is looked up relative to the request URL instead.
	 */
	@Override  
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {  
		String  moduleBaseURLForSerializationPolicy = request.getRequestURL().toString();  
		// The default lookup is kept in two cases: when a system property, read with an empty
		// default, equals a decoded constant, or when the lowercased request URL already begins
		// with moduleBaseURL.
		if ((System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) || moduleBaseURLForSerializationPolicy.toLowerCase().startsWith(moduleBaseURL))) {  
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);  
		}  
		else {
			// lastIndexOf returns -1 when the URL has no slash, and -1 is still below the length,
			// so the test below holds for every value it can return; in the -1 case substring
			// yields an empty base.
			int slashLocation = moduleBaseURLForSerializationPolicy.lastIndexOf('/');   
			if (slashLocation<moduleBaseURLForSerializationPolicy.length()) {
				moduleBaseURLForSerializationPolicy = moduleBaseURLForSerializationPolicy.substring(0, slashLocation+1);  
			}
			// The superclass now resolves the policy relative to the adjusted base instead of
			// moduleBaseURL, so the lookup follows the path the request actually arrived on.
			SerializationPolicy serializationPolicy = super.doGetSerializationPolicy(request, moduleBaseURLForSerializationPolicy, strongName);   
			// Logs at level 10000 the client-supplied module base, the adjusted base and the
			// request URL, joined with decoded text, so any mismatch between them can be traced.
			LoggingFW.log(10000, this, StringDecoder.decode("")+moduleBaseURL+StringDecoder.decode("")+moduleBaseURLForSerializationPolicy+StringDecoder.decode("")+request.getRequestURL().toString());
			return serializationPolicy;
		}  
	} 
	
	
	/**
	 * All thirteen client arguments are forwarded by position. Many neighbours share the type
	 * String or boolean, so a swapped pair would still compile; the order must stay aligned with
	 * FileManager.generatePublicLink.
	 */
	@Override
	public String generatePublicLink(String progID, String fileName, String[] keys, boolean downloadOnly, int duartionDay, boolean notify, String msgContent, String downDeletePassword, String subject, String fromAddress, String toAddresses, String ccAddresses, boolean markLinkAsObsored) throws AFEException {		
		return FileManager.getInstance().generatePublicLink(this.getThreadLocalRequest(), progID, fileName, keys, downloadOnly, duartionDay, notify, msgContent, downDeletePassword, subject, fromAddress, toAddresses, ccAddresses, markLinkAsObsored);
	}

	@Override
	public String getQuotaValue(String progID) throws AFEException {
		return FileManager.getInstance().getQuotaValue(this.getThreadLocalRequest(), progID);
	}

	@Override
	public PasteOptions paste(String targetFolder, String progID, PasteOptions options) throws AFEException {
		return FileManager.getInstance().paste(this.getThreadLocalRequest(), targetFolder, progID, options);
	}

	/**
	 * fileName comes before folderName here, the reverse of setFileNote and fetchFileNote, and it
	 * is passed on in that order.
	 */
	@Override
	public FileVersionHolder fetchFileVersions(String fileName, String folderName, String progID) throws AFEException {
		return FileManager.getInstance().fetchFileVersions(this.getThreadLocalRequest(), fileName, folderName, progID);
	} 
	
	@Override
	public String setFileNote(String folderName, String fileName, String note, String progID) throws AFEException {
		return FileManager.getInstance().setFileNote(this.getThreadLocalRequest(), folderName, fileName, note, progID);
	}

	@Override
	public String newFolder(String folderName, String newFolderName, String progID) throws AFEException {
		return FileManager.getInstance().newFolder(this.getThreadLocalRequest(), folderName, newFolderName, progID);
	}

	/**
	 * index is passed through as given; the FileManagerServer contract documents it as starting at
	 * 1, not 0.
	 */
	@Override
	public String downloadPreReqAnswer(String answer, int index) throws AFEException {
		return FileManager.getInstance().downloadPreReqAnswer(this.getThreadLocalRequest(), answer, index);
	} 

	@Override
	public String verifyPath(String fileName, String progID) throws AFEException {
		return FileManager.getInstance().verifyPath(this.getThreadLocalRequest(), fileName, progID);
	}

	@Override
	public String deleteFile(String fileName, String progID, String[] names) throws AFEException {
		return FileManager.getInstance().deleteFile(this.getThreadLocalRequest(), fileName, progID, names);
	} 
	
	/**
	 * The six client arguments are forwarded after the request in exactly the order received, with
	 * startDate and endDate kept as long values.
	 */
	@Override
	public SpecialFileHolder searchFiles(String q, String folder, String file, String fileName, long startDate, long endDate) throws AFEException {
		return FileManager.getInstance().searchFiles(this.getThreadLocalRequest(), q, folder, file, fileName, startDate, endDate);
	}   

	/**
	 * Unlike most methods here, it declares no AFEException, so a failure reaches the client only
	 * through the returned String or an unchecked exception.
	 */
	@Override
	public String synchronizeFiles(String[] sourceFolders, String targetFolder, String progID, String[] excludes) {
		return FileManager.getInstance().synchronizeFiles(this.getThreadLocalRequest(), sourceFolders, targetFolder, progID, excludes);
	}
	
	@Override
	public ActiveClientsHolder fetchActiveClients(String folder) {
		return FileManager.getInstance().fetchActiveClients(this.getThreadLocalRequest(), folder);
	}

	/**
	 * Takes no client arguments, so which upload is reported depends on the request alone.
	 */
	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		return FileManager.getInstance().getUploadingFileStatus(this.getThreadLocalRequest());
	} 
	
	@Override
	public String downloadPreReqQuestion(String folderName, String fileName, String[] errorMessage) throws AFEException {
		return FileManager.getInstance().downloadPreReqQuestion(this.getThreadLocalRequest(), folderName, fileName, errorMessage);
	}  
	
	@Override
	public String zipFiles(String zipName, String progID, String destiantionFolder, String[] fileNames) throws AFEException {
		return FileManager.getInstance().zipFiles(this.getThreadLocalRequest(), zipName, progID, destiantionFolder, fileNames);
	}

	@Override
	public String rename(String folderName, String fileName, String progID, String newName) throws AFEException {
		return FileManager.getInstance().rename(this.getThreadLocalRequest(), folderName, fileName, progID, newName);
	}

	@Override
	public FileNoteHolder fetchFileNote(String folderName, String fileName, String progID, boolean concatenate) throws AFEException {
		return FileManager.getInstance().fetchFileNote(this.getThreadLocalRequest(), folderName, fileName, progID, concatenate);
	} 
	
	/**
	 * This is the only delegation that also passes the thread-local response, which gives
	 * FileManager access to the reply being built as well as the request.
	 */
	@Override
	public ConfigParamHolder getConfigParameters() {
		return FileManager.getInstance().getConfigParameters(this.getThreadLocalRequest(), this.getThreadLocalResponse());
	}

	@Override
	public MountingPoint[] getMountingPoints() throws AFEException {
		return FileManager.getInstance().getMountingPoints(this.getThreadLocalRequest());	
	}

	@Override
	public FolderHolder[] getFolders(String folderName, String progID) throws AFEException {
		return FileManager.getInstance().getFolders(this.getThreadLocalRequest(), folderName, progID);	
	}

	@Override
	public LockFileStatus lockOrRelease(boolean lock, String folderName, String fileName, String progID) throws AFEException {
		return FileManager.getInstance().lockOrRelease(this.getThreadLocalRequest(), lock, folderName, fileName, progID);	
	}

	/**
	 * forCopy goes first, ahead of the request, matching the parameter order of
	 * FileManager.cutOrCopy; in CopyFileHolder, true means copy and false means cut.
	 */
	@Override
	public String cutOrCopy(boolean forCopy, String folderName, String returnFolder, String[] fileNames) throws AFEException {
		return FileManager.getInstance().cutOrCopy(forCopy, this.getThreadLocalRequest(), folderName, returnFolder, fileNames);
	}
	
	/**
	 * Takes the same thirteen arguments as generatePublicLink but returns PublicLinkMeta and
	 * declares no AFEException, so callers of this variant catch no checked exception.
	 */
	@Override
	public PublicLinkMeta generatePublicLinkWithMeta(String progID, String fileName, String[] keys, boolean downloadOnly, int duartionDay, boolean notify, String msgContent, String downDeletePassword, String subject, String fromAddress, String toAddresses, String ccAddresses, boolean markLinkAsObsored) {		
		return FileManager.getInstance().generatePublicLinkWithMeta(this.getThreadLocalRequest(), progID, fileName, keys, downloadOnly, duartionDay, notify, msgContent, downDeletePassword, subject, fromAddress, toAddresses, ccAddresses, markLinkAsObsored);
	}
}
