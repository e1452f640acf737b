/*
 * Exposes the file manager's GWT RPC interface as a servlet. Each call takes the HTTP request
 * bound to the current thread and passes it, with the call's arguments, to the shared
 * RpcDispatcher singleton, whose method names often differ from the interface's. Arguments are
 * forwarded by position, so the dispatcher sees them under its own parameter names. Only
 * getSettings also hands over the response. The serialization policy lookup is overridden so that,
 * when a system property asks for it, the policy is fetched from the folder of the actual request
 * URL.
 */
package com.velronia.ajaxfe.filemanager;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.client.SearchOptions;
import com.velronia.ajaxfe.client.FileListing;
import com.velronia.ajaxfe.client.FileManagerService;
import com.velronia.ajaxfe.client.FilterSettings;
import com.velronia.ajaxfe.client.ToggleState;
import com.velronia.ajaxfe.client.FileOptions;
import com.velronia.ajaxfe.client.FileEntry;
import com.velronia.ajaxfe.client.UploadSettings;
import com.velronia.ajaxfe.client.RecordInfo;
import com.velronia.ajaxfe.client.FolderItem;
import com.velronia.ajaxfe.client.ItemGroup;
import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.client.ServerInfo;
import com.velronia.logging.Logger2;

import javax.servlet.http.HttpServletRequest;

public class AjaxRpcService extends RemoteServiceServlet implements
		FileManagerService {

	// When configured, a module base URL that does not match the request URL is replaced by the request's folder
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		// The full request URL, without its query string, is compared with the module base URL
		// and, if they differ, trimmed to its folder.
		String url = request.getRequestURL().toString();
		
		String baseDir = System.getProperty(unnamed.D.k(""), "");
		// A system property read with a default chooses the behaviour; when it matches the
		// looked-up value, GWT's normal lookup with the client-supplied module base URL is used
		// unchanged.
		if (baseDir.equals(unnamed.D.k(""))) {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		} else if (url.toLowerCase().startsWith(moduleBaseURL)) {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		} else {
			int index = 0;
			if ((index = url.lastIndexOf('/')) < url.length()) {
				url = url.substring(0, index+1);
			}
			SerializationPolicy result = super.doGetSerializationPolicy(request, url, strongName);
			// The original module base URL, the substituted folder URL and the request URL are
			// logged at level 10000 after the lookup, whatever it returned.
			Logger2.log(10000, this, new StringBuilder(unnamed.D.k("")).append(moduleBaseURL).append(unnamed.D.k("")).append(url).append(unnamed.D.k("")).append(request.getRequestURL().toString()).toString());
			return result;
		}
	}
	
	@Override
	public UploadSettings getSettings() {
		// This is the only forwarding method that also passes the thread's response, because the
		// dispatcher's getContext hands both to the delegate's handleRequest.
		return RpcDispatcher.getInstance().getContext(
				this.getThreadLocalRequest(),
				this.getThreadLocalResponse());
	}

	@Override
	public ServerInfo getClientInfo() {
		return RpcDispatcher.getInstance().getClientState(
				this.getThreadLocalRequest());
	}

	@Override
	public AccessFlags[] getRecentFiles() throws RetryableException {
		// Maps to the dispatcher's getVolumes, which returns the delegate's recent files without
		// logging.
		return RpcDispatcher.getInstance().getVolumes(
				this.getThreadLocalRequest());
	}

	@Override
	public FolderItem[] listVersions(String uploadId, String path,
			String filter) throws RetryableException {
		// Forwarded to getEntries, which logs its three arguments and then asks the delegate for
		// versions.
		return RpcDispatcher.getInstance().getEntries(
				this.getThreadLocalRequest(), uploadId, path, filter);
	}

	@Override
	public FileEntry[] listUploads(String scrollToId,
			String entryFilterValue) throws RetryableException {
		return RpcDispatcher.getInstance().listEntries(
				this.getThreadLocalRequest(), scrollToId, entryFilterValue);
	}

	
	@Override
	public SearchOptions uploadFile(String uploadId,
			String folderId, String entryName, boolean overwrite)
					throws RetryableException {
		// Goes through getFilePrefix, which logs the first three arguments and returns the
		// delegate's share link result.
		return RpcDispatcher.getInstance().getFilePrefix(
				this.getThreadLocalRequest(), uploadId, folderId, entryName,
				overwrite);
	}

	@Override
	public FileListing appendChunk(String uploadId, String path, String contentVisual,
			String origin, long eventTime, long downloadSize) throws RetryableException {
		// getProgress logs the upload id, path and content value but not origin or the two times,
		// then calls the delegate's prepareUpload.
		return RpcDispatcher.getInstance().getProgress(
				this.getThreadLocalRequest(), uploadId, path, contentVisual, origin,
				eventTime, downloadSize);
	}
	
	
	@Override
	public String moveEntry(String uploadId, String path,
			String originalName, String target) throws RetryableException {
		// getValue forwards straight to the delegate's getFileUrl with no logging and no journal
		// entry.
		return RpcDispatcher.getInstance().getValue(
				this.getThreadLocalRequest(), uploadId, path, originalName,
				target);
	}

	@Override
	public ToggleState listFiles(boolean sortByDate, String uploadId, String folderId, String filter)
			throws RetryableException {
		// Arguments are passed by position: uploadId lands in the dispatcher's path slot, folderId
		// in filter and filter in uploadId, before reaching the delegate's createFolderResult.
		return RpcDispatcher.getInstance().listFiles(
				this.getThreadLocalRequest(), sortByDate, uploadId, folderId, filter);
	}
	@Override
	public String copyEntry(String uploadId, String path,
			String newName) throws RetryableException {
		// renameFile logs, journals a RENAME with newName as the file under the folder, then calls
		// the delegate's renameFile.
		return RpcDispatcher.getInstance().renameFile(
				this.getThreadLocalRequest(), uploadId, path, newName);
	}
	@Override
	public FileOptions saveOptions(String uploadId, String path,
			FileOptions settings) throws RetryableException {
		// getItem journals one UPDATE_SETTINGS entry for the folder itself before the delegate
		// stores the settings.
		return RpcDispatcher.getInstance().getItem(
				this.getThreadLocalRequest(), uploadId, path, settings);
	}
	@Override
	public Boolean verifyPassword(String path, String password, String email, String notes)
			throws RetryableException {
		return RpcDispatcher.getInstance().isAvailable(
				this.getThreadLocalRequest(), path, password, email, notes);
	}
	@Override
	public String searchFiles(String[] uploadIds, String path,
			String aliasedName, String[] folderIds) {
		return RpcDispatcher.getInstance().searchFiles(
				this.getThreadLocalRequest(), uploadIds, path, aliasedName,
				folderIds);
	}
	@Override
	public String zipEntries(boolean append, String uploadId, String path, String[] notes)
			throws RetryableException {
		// The boolean comes first in the dispatcher's saveFiles signature; each note name is
		// journaled as a COPY before the delegate's copyFiles runs.
		return RpcDispatcher.getInstance().saveFiles(append,
				this.getThreadLocalRequest(), uploadId, path, notes);
	}
	@Override
	public String deleteEntries(String uploadId, String path,
			String[] originalNames) throws RetryableException {
		// readFiles calls the delegate's deleteFiles directly, so this removal is neither logged
		// nor journaled, unlike removeEntries.
		return RpcDispatcher.getInstance().readFiles(
				this.getThreadLocalRequest(), uploadId, path, originalNames);
	}
	@Override
	public String readFile(String site, String urlName)
			throws RetryableException {
		return RpcDispatcher.getInstance().getFolder(
				this.getThreadLocalRequest(), site, urlName);
	}


	@Override
	public ItemGroup getFileInfo(String uploadId, String path, String filename)
			throws RetryableException {
		return RpcDispatcher.getInstance().getResult(
				this.getThreadLocalRequest(), uploadId, path, filename);
	}
	@Override
	public String getThumb(String path, int filePermission)
			throws RetryableException {
		return RpcDispatcher.getInstance().getText(
				this.getThreadLocalRequest(), path, filePermission);
	}
	@Override
	public String renameEntry(String uploadId, String path,
			String target) throws RetryableException {
		// moveFile journals a MOVE with activity type 1 and target as the file, then returns the
		// delegate's resolvePath result.
		return RpcDispatcher.getInstance().moveFile(
				this.getThreadLocalRequest(), uploadId, path, target);
	}
	@Override
	public FilterSettings getQuota(String session) {
		return RpcDispatcher.getInstance().getFilterSettings(
				this.getThreadLocalRequest(), session);
	}
	@Override
	public String getHomeFolder(String path) throws RetryableException {
		return RpcDispatcher.getInstance().getDetails(
				this.getThreadLocalRequest(), path);
	}
	@Override
	public String removeEntries(String uploadId, String path,
			String[] fileNames) throws RetryableException {
		// Each name is journaled as a REMOVE; a null or empty array journals the folder itself.
		return RpcDispatcher.getInstance().removeFiles(
				this.getThreadLocalRequest(), uploadId, path, fileNames);
	}
	@Override
	public String processEntries(String shareId, String recordId, String fileId,
			String[] targetFileNames) throws RetryableException {
		// Each target name is journaled as a ZIP with fileId as the new path; a null array skips
		// journaling.
		return RpcDispatcher.getInstance().processFiles(
				this.getThreadLocalRequest(), shareId, recordId, fileId, targetFileNames);
	}
	@Override
	public void updateFile(String path, String filter, String fileName)
			throws RetryableException {
		RpcDispatcher.getInstance().updateFile(
				this.getThreadLocalRequest(), path, filter, fileName);
	}
	@Override
	public String deleteEntry(String path, String filter, String fileName,
			String versionId) throws RetryableException {
		// deleteFile journals a DELETE with fileName as the new path and versionId as the file,
		// then calls the delegate's createFolder.
		return RpcDispatcher.getInstance().deleteFile(
				this.getThreadLocalRequest(), path, filter, fileName, versionId);
	}
	@Override
	public RecordInfo createUploadTask(String path, String filename, String[] reportName,
			boolean ipAddress, int expirationDays, boolean noExpiration, String username,
			String password, String email, String notes, String template, String report,
			boolean includeHeader) {
		// The delegate creates the task first. Journaling the shared items afterwards catches and
		// logs any exception, so this method declares no RetryableException.
		return RpcDispatcher.getInstance().createReport(
				this.getThreadLocalRequest(), path, filename, reportName, ipAddress,
				expirationDays, noExpiration, username, password, email, notes,
				template, report, includeHeader);
	}
	@Override
	public String configureUpload(String path, String recordId, String[] target,
			boolean ipAddress, int expirationDays, boolean noExpiration, String username,
			String password, String email, String notes, String template, String report,
			boolean includeHeader) throws RetryableException {
		// generateReport hands everything to the delegate's configureUpload with no logging or
		// journal entry.
		return RpcDispatcher.getInstance().generateReport(
				this.getThreadLocalRequest(), path, recordId, target, ipAddress,
				expirationDays, noExpiration, username, password, email, notes,
				template, report, includeHeader);
	}

}
