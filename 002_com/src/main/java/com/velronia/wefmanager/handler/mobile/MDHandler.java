/*
 * MDHandler picks one private handler from the request's action parameter, and each handler turns
 * an encoded path parameter into a RequestFileHolder, checks the mount's permissions, does the
 * file operation and renders a JSP through dispatchToJsp. createRequestHolder decodes the path
 * with decodeParam and splits it at the first '$' into a mount part and a relative part. It
 * resolves the relative part against the mount's root and throws a SecurityException if the
 * normalized result falls outside that root. Paths sent back to the client are re-encoded with
 * encodePath. Delete, zip and unzip end by rendering the parent folder, and upload ends by
 * rendering the current path. Files in encrypted folders are served or mailed through a decrypted
 * temporary copy that the caller removes afterwards.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.commons.util.FileUtil2;
import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.FileAccessEvent;
import com.velronia.commons.fileaccess.FileAccessNotifier;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.webdav.LookupStrings.WebResPerm;
import com.velronia.wefmanager.bean.FileFolderHolder4MobileDevices;
import com.velronia.wefmanager.handler.UploadFile;
import com.velronia.wefmanager.scan.MailScanner;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.server2.UserFileManagerServer;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.SettingsStore;
import com.velronia.wefmanager.util.UploadCsrfManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles requests from mobile devices: browsing, downloading, e-mailing,
 * zipping, unzipping, deleting and uploading files.
 */
public class MDHandler extends RequestHelper {
	
	

	/**
	 * Both session attributes are set before UploadFile runs, and the uploader gets this handler's
	 * request, response, authorization level and worker. After it returns, the upload is audited
	 * as event 12 with the resolved path, and the current path is rendered again.
	 */
	private void upload(UserHolder user){
		RequestFileHolder holder = createRequestHolder();
		request.getSession().setAttribute("", holder.file.getAbsolutePath());
		request.getSession().setAttribute("", holder.mountPath);
		
		UploadFile uploader = new UploadFile();
		uploader.setRequest(request);
		uploader.setResponse(response);
		uploader.setAuthorizationLevel(getAuthorizationLevel());
		uploader.setWorker(this.worker);
		uploader.handle();
		Auditor.getInstance().log(request, 12, holder.file.getAbsolutePath());
		navigateCurrent(user);
		
		
		
	}

	/**
	 * Turns the path into bytes under the named charset and ByteCodec-encodes them. If the charset
	 * is unsupported, the plain path is returned, so the result is not always encoded. decodeParam
	 * reverses this.
	 */
	private String encodePath(String path){
		try {
			return new String(ByteCodec.encode(path.getBytes("")));
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
	
	/**
	 * Returns ap.file unchanged unless the mount path is marked encrypted for the worker's login.
	 * For an encrypted regular file, it copies the file into a new temp directory under the same
	 * name and decrypts that copy in place with the stored key. Callers compare the result with
	 * ap.file to learn whether a temporary copy exists and must be deleted.
	 */
	private File resolveDecryptedFile(RequestFileHolder ap) {
		File ret = ap.file;
		if ( !UserManager.getInstance().isFolderEncrypted(ap.mountPath, worker.getLoginName())) {
			return ap.file;	// not encrypted; return the file - no further processing
		}
		File tempDir;
		
		if ( ap.file.isFile() ) {
			tempDir = TempFileManager.getInstance().createTempDir();
			File tempFile = new File(tempDir, ap.file.getName());
			ret = tempFile;
			try {
				FileUtils.copyFile(ap.file, tempFile);
				FileEncryptor encryptor = new FileEncryptor();
				// decryptFile returns a status code. Only 1 counts as success, -4 gets its own log
				// message, and any other code is logged together with the file.
				int result = encryptor.decryptFile(tempFile, SettingsStore.getInstance().getEncryptionKey());
				if ( result == 1) {
					LoggingFW.log(10000, this, 
							StringDecoder.decode(""));
				} else {
					if ( result == -4) {
						LoggingFW.log(30000, this, 
								StringDecoder.decode(""));
					} else {
						LoggingFW.log(30000, this, 
							StringDecoder.decode("")
							+ result + StringDecoder.decode("")
							+ ap.file);
					}			// could not decrypt; serve the file - as it is
					ret = ap.file;
				}
			} catch (IOException e){
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return ap.file;
			}
		} else {
			// not a file but a folder
			LoggingFW.log(30000, this, 
					StringDecoder.decode(""));
			ret = ap.file;
		}	
		return ret;
	}

	/**
	 * Example: "docs$a/b.txt" gives "docs$" when endofdollar is true and "docs" when it is false.
	 * If there is no '$', or the '$' is at index 0, the input is returned whole; null gives "".
	 */
	private String trimToDollar(String input, boolean endofdollar){
		if ( input == null) return "";
		int dollar = input.indexOf('$');
		if ( dollar > 0) {
			return input.substring(0, dollar + (endofdollar?1:0));
		} else {
			return input;
		}
	}
	
	/**
	 * Puts the message into a request attribute and renders the message page, which ends the
	 * current action.
	 */
	private void showMessage(String message){
		request.setAttribute(StringDecoder.decode(""), message);
		dispatchToJsp(StringDecoder.decode(""));
		
	}


	/**
	 * Holds one resolved request path: mountPath is the decoded parameter up to and including the
	 * first '$', file is the resolved File, and fullPath is the whole decoded parameter. Only
	 * createRequestHolder and copyForParent fill it.
	 */
	private class RequestFileHolder {
		
		private String relativePath;	// file path relative to mounting point (or, inside the mounting point)
		private String mountPath;
		private File file;
		private String fullPath;

		/**
		 * Returns null when relativePath is empty, meaning the target is a mount root itself.
		 * Otherwise it builds a holder one level up with the same mountPath. For example,
		 * relativePath "a/b.txt" becomes "a", and "a" becomes "" because File.getParent gives null
		 * for a single segment.
		 */
		private RequestFileHolder copyForParent() {
			RequestFileHolder parent = new RequestFileHolder();
			if ( "".equals(relativePath)) return null;	// already at the mounting point's root
			
			parent.mountPath = mountPath;
			File current = new File(relativePath);
			if ( current.getParent() == null) {
				parent.relativePath = "";
			} else {
				parent.relativePath = current.getParent(); 
			}
			parent.file = this.file.getParentFile(); 
			parent.fullPath = this.parentFullPath();
			
			return parent;			
		}
		
		/**
		 * Takes the parent of fullPath through File, for example "docs$a/b.txt" gives "docs$a". It
		 * gives "" when fullPath is null or has no parent.
		 */
		private String parentFullPath() {
			if (fullPath == null) return "";
			File full = new File(fullPath);
			if (full.getParentFile() != null) {
				return full.getParentFile().getPath();
			}
			return "";
		}
		
		/**
		 * Zip and unzip use this as the folder that contains the target. For example, "a/b.txt"
		 * gives "a" and "b.txt" gives "".
		 */
		private String parentRelativePath() {
			if (relativePath == null) return "";
			File relative = new File(relativePath);
			if (relative.getParentFile() != null) {
				return relative.getParentFile().getPath();
			}
			return "";
		}
		
	}
	
	/**
	 * Re-reads the request parameter each time it is called, so helpers that call it again within
	 * one request rebuild the same holder instead of sharing one.
	 */
	private RequestFileHolder createRequestHolder() {
		RequestFileHolder fh = new RequestFileHolder();
		
		String param = this.decodeParam(request.getParameter(StringDecoder.decode("")));
		
		UserFileManagerServer server = new UserFileManagerServer();
		
		fh.mountPath = trimToDollar(param, true);	// first part of the path - corresponds to mounting point's path
		
		// When the parameter has no '$', mountPath is the whole parameter and relativePath is "".
		fh.relativePath = param.substring(fh.mountPath.length());
		File mountRoot = server.getAbsolutePathFromMountingPoint(request, fh.mountPath);	// got mp; now file is mount's root + the path
		// Building target before the null check is possible because File accepts a null parent and
		// then uses the child string alone.
		File target = new File(mountRoot, fh.relativePath.toString());
		// A relative part such as "../x" normalizes to a path outside the root, and isWithin
		// rejects it.
		if ( mountRoot == null || mountRoot.getPath().length() == 0 || !isWithin(mountRoot, target)) {	// an empty root is a mount part that did not resolve
			throw new SecurityException("Requested path is outside of the mounting point");
		}
		fh.file = target;
		fh.fullPath = param;
		
		return fh;
	}
	
	/**
	 * Both paths are made absolute and normalized first, so "." and ".." segments are removed
	 * before the prefix test. Path.startsWith compares whole name elements, so "/data/mnt2" does
	 * not count as within "/data/mnt".
	 */
	private static boolean isWithin(File base, File target) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path targetPath = target.toPath().toAbsolutePath().normalize();
		return targetPath.startsWith(basePath);
	}
	
	/**
	 * Reverses encodePath. If the charset is unsupported, the raw parameter is returned undecoded.
	 */
	private String decodeParam(String param) {
		try {
			return new String(ByteCodec.decode(param.toCharArray()), ""); 
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}
	
	/**
	 * Adds one bean for each child whose isFile matches the flag. Calling it once with false and
	 * then with true puts folders before files. The child path is built from the decoded path and
	 * then encoded for the link.
	 */
	private void collectEntries(String path, File[] children, List<FileFolderHolder4MobileDevices> wrapper, boolean isFile) {
		FileFolderHolder4MobileDevices bean;
		for ( int i = 0; i < children.length; i++){
			if ( children[i].isFile() == isFile) {
				bean = new FileFolderHolder4MobileDevices();
				String tpath = path + "" + children[i].getName(); 
				tpath = this.encodePath(tpath);
				bean.setFile(isFile);
				bean.setName(children[i].getName());
				bean.setPath(tpath);
				wrapper.add(bean);
			}
		}
		
	}

	/**
	 * Without allowDelete on the mount, only a message is shown and nothing changes. The item is
	 * moved to the recycle bin with the user's login, audited as event 4, and reported to faDelete
	 * listeners with the client IP. Then the parent folder is shown, or the mount-point list when
	 * the target was a mount root.
	 */
	private void deleteFile(UserHolder user){
		RequestFileHolder holder = createRequestHolder();
		
		if ( !user.isAllowed(holder.mountPath, WebResPerm.allowDelete)) {
			showMessage(StringDecoder.decode(""));
			return;
		}
		RecycleBinManager.getInstance().moveToRecycleBin(user.getLogin(),holder.mountPath, holder.file, true);
				
		Auditor.getInstance().log(request, 4, StringDecoder.decode("") + holder.file.getName());
		FileAccessNotifier.getInstance().notifyListeners(null, holder.file, 
				FileAccessEvent.faDelete, worker.getLoginName(), 
				ClientAddressResolver.getClientIp(request), "", null, holder.mountPath, 0);
		
		RequestFileHolder pfh = holder.copyForParent();
		
		if ( pfh == null) {
			this.listMountPoints(user);
		} else {
			this.navigate(user, pfh);	
		}
        
	}
	
	/**
	 * Fills the detail page with the relative path, the file, its name, its size in two formats
	 * and its modification date. It also sets a flag that depends on the file's extension, and the
	 * result of checkForAccess with level 2 as a string. The back link comes from a fresh holder
	 * built from the request, not from sfile.
	 */
	private void showFileDetails(File sfile, String mountPath, String relativePath){
		
		request.setAttribute(StringDecoder.decode(""), relativePath);
		request.setAttribute(StringDecoder.decode(""), sfile);
		request.setAttribute("", sfile.getName());
		request.setAttribute(StringDecoder.decode(""), FileUtil2.formatSize(sfile.length()) + StringDecoder.decode("") + FileUtils.formatByteCount(sfile.length()) + StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate(sfile.lastModified()));
		if ( sfile.getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		UserFileManagerServer serverSide = new UserFileManagerServer();
		request.setAttribute(StringDecoder.decode(""), "" + serverSide.checkForAccess(request, mountPath, 2));
		setBackLink(createRequestHolder());		
		dispatchToJsp(StringDecoder.decode(""));
		
	}
	
	/**
	 * A folder is listed and audited as event 3. The two extra attributes are set only when
	 * checkForAccess with level 2 passes for the mount. A regular file gets its detail page. A
	 * path that is neither is logged, and the mount-point list is shown.
	 */
	private void navigate(UserHolder user, RequestFileHolder holder){
		
		if ( holder.file.isDirectory()){
			UserFileManagerServer srvr = new UserFileManagerServer();
			if ( srvr.checkForAccess(request, holder.mountPath, 2) ) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")));
			}
			
			listFolder(holder.file, holder.mountPath, holder.fullPath);
			Auditor.getInstance().log(request, 3, holder.file.getAbsolutePath());
		} else if ( holder.file.isFile() ) {
			this.showFileDetails(holder.file, holder.mountPath, request.getParameter(StringDecoder.decode("")));
		} else {
			// the path is neither a file nor a folder
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") 
					+ holder.fullPath);
			this.listMountPoints(user);
		}
		return;		
	}
	
	private void navigateCurrent(UserHolder user){
		this.navigate(user, this.createRequestHolder());		
	}
	
	/**
	 * Returns the path unchanged when it ends with the decoded suffix. Otherwise it returns the
	 * parent path, re-encoded when rencode is true.
	 */
	private String parentPath(String path, boolean rencode) {
		if ( path == null) {
			return "";
		}
		if ( path.endsWith(StringDecoder.decode(""))) {
			return path;
		} else {
			File f = new File(path);
			path = f.getParentFile().getPath();
			return (rencode)? encodePath(path): path;
		}
	}
	
    
	
	@Override
	public boolean handle() {
		
		// The two attributes are set before dispatch, so every page rendered in this request sees
		// them.
		UserHolder user = currentUser(); 
		String action = request.getParameter(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), "");

		// The action is compared with each constant in turn, and the first match wins. A null or
		// unknown action falls through to the mount-point list. The method returns true in every
		// case.
		if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.navigateCurrent(user);
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.showFileView();
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.downloadFile();
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.zipFile(user);
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.unzipFile(user);
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.emailFile();
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.showLoginPage();
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.deleteFile(user);
		} else if ( action != null && action.equals(StringDecoder.decode(""))) {
			this.upload(user);
		} else {
			this.listMountPoints(user);
		}
		
		return true;
	}
	
	/**
	 * Sets the back link, the file name and a session value, then chooses the e-mail defaults by
	 * file size.
	 */
	private void showFileView(){
		
		RequestFileHolder holder = createRequestHolder(); 
		setBackLink(holder);
		request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), holder.file.getName());
		request.setAttribute("", request.getSession().getAttribute(StringDecoder.decode("")));
		
		

		String emailTo;
		String emailSubject;
		// The test uses <= here and emailFile uses > for the same limit, so the two agree at the
		// boundary. With a 10 MB limit, a file of exactly 10 MB takes this branch and is attached.
		if ( holder.file.length() <= MailScanner.getInstance().getMaxAttachmentSize()) {
			emailTo = StringDecoder.decode("") + holder.file.getName();
			emailSubject = holder.file.getName() + StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			emailTo = StringDecoder.decode("") + holder.file.getName();
			emailSubject = StringDecoder.decode("") + holder.file.getName();
			request.setAttribute(StringDecoder.decode(""), "");
		}
			
		request.setAttribute(StringDecoder.decode(""), emailTo);
		request.setAttribute("", emailSubject);
		
		this.dispatchToJsp(StringDecoder.decode(""));
		
		
		
	}

	/**
	 * An empty or blank relative path (a mount root) gets one fixed navigation target. Any other
	 * path gets the target followed by the re-encoded parent of fullPath.
	 */
	private void setBackLink(RequestFileHolder holder){
		String navigation; 
		
		if (holder.relativePath.trim().length() == 0) {
			navigation = StringDecoder.decode("");
		} else {
			navigation = StringDecoder.decode("") + this.parentPath(holder.fullPath, true);
		}
		request.setAttribute(StringDecoder.decode(""), navigation);
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
	}    
	
	/**
	 * Serves the decrypted copy when one exists, but audits it as event 11 and notifies faRead
	 * listeners with the original file.
	 */
	private void downloadFile(){
		RequestFileHolder holder = createRequestHolder();
		File sfile = this.resolveDecryptedFile(holder);
		serveFile(sfile, true);
		Auditor.getInstance().log(request, 11, holder.file.getAbsolutePath());
		FileAccessNotifier.getInstance().notifyListeners(null, holder.file, FileAccessEvent.faRead, worker.getLoginName(),
				ClientAddressResolver.getClientIp(request), "", null, holder.mountPath, 0);
		// Only a copy that differs from the original and lies under the temp directory is deleted,
		// so the user's own file is never removed here.
		if ( !sfile.equals(holder.file)) {
			// remove the decrypted temporary copy
			if ( sfile.getAbsolutePath().startsWith(TempFileManager.getInstance().getTempDir())) {
				FileUtils.deleteFolder(sfile.getParentFile());
				sfile.delete();
			}
		}
	}

	/**
	 * A missing or blank recipient or body renders the form again with an error, and so does a
	 * missing current user; nothing is sent in either case.
	 */
	private void emailFile(){
				
		RequestFileHolder holder = createRequestHolder();

		String emailSubject = request.getParameter(StringDecoder.decode(""));
		String emailTo = request.getParameter("");
		String emailBody = request.getParameter("");
		
		if ( (emailTo == null || emailTo.trim().length() == 0) || (emailBody == null || emailBody.trim().length() == 0) ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;			
		}
		UserHolder holder2 = currentUser();
		if ( holder2 == null ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
			request.setAttribute(StringDecoder.decode(""), holder.file.getName());
			dispatchToJsp(StringDecoder.decode(""));
			return;			
		}
		
		String clientIp = ClientAddressResolver.getClientIp(request);
		List attachments = new ArrayList(5);
		attachments.add(holder.file);
		File decryptedTemp = null;
		File temp = null;
		String message = ""; 
		// Files over the attachment limit are scanned as a group and then removed from the
		// attachment list, so the mail carries only the scan result in its message instead of the
		// file.
		if (holder.file.length() > MailScanner.getInstance().getMaxAttachmentSize()) {
			String scanresult = MailScanner.getInstance().scanAttachmentGroup(attachments, clientIp, holder.mountPath, holder2.getLogin());
			try {
				temp = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
			} catch (IOException e){
				LoggingFW.log(40000, this, StringDecoder.decode("") +  e.getMessage());
				showMessage(StringDecoder.decode(""));
				return;
			}
			attachments.clear();
			message = StringDecoder.decode("") + scanresult;
		} else {
			// At or under the limit, the decrypted copy replaces the original attachment when one
			// exists. It is marked for deletion only when it lies under the temp directory.
			File ep = resolveDecryptedFile(holder);
			if ( !ep.equals(holder.file)) {
				attachments.clear();
				attachments.add(ep);
				if ( ep.getAbsolutePath().startsWith(TempFileManager.getInstance().getTempDir())) {
					decryptedTemp = ep;
				}
			}
			
		}
		
		String error = null;
		try {
			String body = StringDecoder.decode("") + emailBody + message + StringDecoder.decode("");
			Auditor.getInstance().log(request, 22, holder.file.getAbsolutePath());
			(new EmailSender()).sendMailWithOptions(holder2.getEmail(), holder2.getFullName(), emailTo, "", "", emailSubject, body, attachments, true, true, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") +  e.getMessage());
			error = e.getMessage();
		} finally {
			// The decrypted copy is deleted in finally, so it goes away whether sending succeeds
			// or throws.
			if ( decryptedTemp != null ) decryptedTemp.delete();
		}
        if ( temp != null) temp.delete();
		// A notice page is rendered in both cases, and the message depends on whether sending
		// raised an error.
		if ( error == null) {
			showNotice(StringDecoder.decode(""));
			return;
		}
		showNotice(StringDecoder.decode(""));
	}
	   
	/**
	 * Builds the token from a random integer times 4931, then 20 random characters from the
	 * decoded set, a separator and the session key. It then appends the buffer's hash times 4999
	 * and the session key once more.
	 */
	private String generateToken() {
		char[] charSet = StringDecoder.decode("").toCharArray();
		// The L suffix makes the product long, so multiplying a value up to Integer.MAX_VALUE by
		// 4931 does not wrap around.
		long z = FileUtils.randomInt(0, Integer.MAX_VALUE) * 4931L;
		
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i < 20; i++) {
			int k = FileUtils.randomInt(0, charSet.length-1);
			buffer.append(charSet[k]);
		}
		
		String extension = UploadCsrfManager.getInstance().getSessionKey(request.getSession());
		buffer.append(StringDecoder.decode("")).append(extension);
		
		// hashCode can be negative, so that part of the token may carry a minus sign.
		return z + "" + buffer.toString() +""+buffer.toString().hashCode()*4999L+""+extension;
	}

	private void listFolder(File folder, String mp, String path) {
		// listFiles returns null when the folder cannot be listed, and the sort is skipped in that
		// case.
		File files[] = folder.listFiles();
		if (files != null) Arrays.sort(files);
		
		List<FileFolderHolder4MobileDevices> wrapper = new ArrayList<>();
		UserFileManagerServer srv = new UserFileManagerServer();	
		
		// Subfolders are listed only when the mount allows them, while files are always listed,
		// and folders come first.
		if ( srv.includeSubFolders(request, mp)) {
			collectEntries(path, files, wrapper, false);	
		}		
		collectEntries(path, files, wrapper, true);
		setBackLink(createRequestHolder());
		request.setAttribute(StringDecoder.decode(""), wrapper);
		this.dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * If fetching the mount points fails, the error is logged with the login and an empty list is
	 * rendered.
	 */
	private void listMountPoints(UserHolder user){
        MountingPoint mp[] = null;
		try {
			mp = FileManager.getInstance().getMountingPoints(request);
		} catch (AFEException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + user.getLogin());
		}
		List beans = new ArrayList();
		if ( mp != null){
			for ( int i=0; i < mp.length; i++) {
				// Mount points without read permission are left out, and each kept mount's path is
				// encoded for use as a link.
				if (!mp[i].isReadAllowed()) continue;
		        String mpName = encodePath(mp[i].getPath());
		        FileFolderHolder4MobileDevices wrapper = new FileFolderHolder4MobileDevices();
		        wrapper.setFile(false);
		        wrapper.setName(mp[i].getFriendlyName());
		        wrapper.setPath(mpName);
		        beans.add(wrapper);		        
			}		
		}

		request.setAttribute(StringDecoder.decode(""), beans);
		this.dispatchToJsp(StringDecoder.decode(""));		
	}
	
	private void showLoginPage() {
		// A login token is generated only when the configuration flag is false.
		if ( !AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), generateToken());
		}
		dispatchToJsp(StringDecoder.decode(""));		
	}
	
    /**
     * Without allowZipUnzip, only a message is shown. The archive is passed to the server by its
     * containing folder and its name.
     */
    private void unzipFile(UserHolder user) {
        RequestFileHolder holder = createRequestHolder();
        
		if ( !user.isAllowed(holder.mountPath, WebResPerm.allowZipUnzip)) {
			showMessage(StringDecoder.decode(""));
			return;
		}        
		
        
        UserFileManagerServer server = new UserFileManagerServer();
        try {
            String result = server.unzipFiles(request, holder.mountPath, holder.parentRelativePath(), holder.file.getName());
            if (result.startsWith("")) {
            	showMessage(result);
                return;
            }
            
            // The parent folder is rendered before the audit entry and the faUnzip notification
            // are written.
            RequestFileHolder pfh = holder.copyForParent();
			
			if ( pfh == null) {
				this.listMountPoints(user);
			} else {
				this.navigate(user, pfh);	
			}
            
            Auditor.getInstance().log(request, 10, StringDecoder.decode("") + holder.file.getName());
			FileAccessNotifier.getInstance().notifyListeners(null, holder.file, FileAccessEvent.faUnzip, worker.getLoginName(), ClientAddressResolver.getClientIp(request), "", null, holder.mountPath, 0);
        }
        catch (AFEException e) {
        	LoggingFW.log(40000, this, e.getMessage());
            
            showMessage(StringDecoder.decode("") + e.getMessage());
            return;
        }		
	}
	
	private UserHolder currentUser(){
		String login = this.worker.getLoginName();
		// Looks up the user by the worker's login. emailFile checks the result for null, and the
		// other callers here use it without a check.
		return UserManager.getInstance().fetchUserByLogin(login);
	}

	/**
	 * Without allowZipUnzip, only a message is shown. The single target is zipped under its own
	 * name plus a decoded suffix, inside its containing folder.
	 */
	private void zipFile(UserHolder user) {
		RequestFileHolder holder = createRequestHolder();

		
		if ( !user.isAllowed(holder.mountPath, WebResPerm.allowZipUnzip)) {
			showMessage(StringDecoder.decode(""));
			return;
		}
		
        UserFileManagerServer server = new UserFileManagerServer();
        String[] names = {holder.file.getName()};
        try {
			String zipName = holder.file.getName()+ StringDecoder.decode("");
			String error = server.zipFiles(request, holder.mountPath, holder.parentRelativePath(), zipName, names);
			
            // A null error means success: the parent folder is rendered, then the zip name is
            // audited as event 9 and faZip listeners are notified. A non-null error is shown as a
            // message.
            if (error == null) {
	            RequestFileHolder pfh = holder.copyForParent();
				
				if ( pfh == null) {
					this.listMountPoints(user);
				} else {
					this.navigate(user, pfh);	
				}
				Auditor.getInstance().log(request, 9, StringDecoder.decode("") + zipName);
				
			
				FileAccessNotifier.getInstance().notifyListeners(null, holder.file, FileAccessEvent.faZip, worker.getLoginName(), ClientAddressResolver.getClientIp(request), "", null, holder.mountPath, 0);
            } else {
            	showMessage(StringDecoder.decode("") + error);
            	return;
            }
        }
        catch (AFEException e) {
        	LoggingFW.log(40000, this, e.getMessage());
            showMessage(StringDecoder.decode("") + e.getMessage());
            return;
        }
        
		
	}
	
	/**
	 * Puts the message into a request attribute and renders the notice page.
	 */
	private void showNotice(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		this.dispatchToJsp(StringDecoder.decode(""));
	}
	
}
