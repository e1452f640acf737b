/*
 * Maps a login, a password and a resource path to a File inside the user's mounted folder for the
 * UDP transfer layer. Download (createTempFile) and upload (createFile) follow the same chain:
 * authenticate, check the matching permission for the mounting point, fetch the folder, resolve
 * the relative path, and reject any result outside the folder. Each failed step returns null.
 * Downloads also require the file to exist, and encrypted folders yield a decrypted copy in the
 * temp directory.
 */
package com.velronia.wefmanager.server;

import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.webdav.LookupStrings;
import com.velronia.udpft.TempFileFactory;
import com.velronia.wefmanager.handler.DownloadFile;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class UserFileResolver implements TempFileFactory {

	@Override
	public File createNumberedFile(int operationType, long fileSize, String relativeFilePath) {
		// Numbered files are not supported here; the call is logged and null returned.
		LoggingFW.log(40000, this, StringDecoder.decode(""));
		return null;
	}

	@Override
	public File createTempFile(String login, String password, String resourcePath) {

		FolderHolder fh;
		String relativePath;
		File file, retval;
		String mp;
		UserHolder userHolder;

		if ((userHolder = authenticate(login, password)) == null) {
			return null;
		}
		mp = FolderHolder.extractMountingPoint(resourcePath);
		if (!userHolder.isAllowed(mp, LookupStrings.WebResPerm.allowDownload)) {
			return null;
		}
		fh = UserManager.getInstance().fetchFolderByPk(mp, userHolder);
		if (fh == null) {
			return null;
		}
		relativePath = FolderHolder.extractRelativePathAfterMountingPoint(resourcePath);
		file = new File(fh.getPath(), relativePath);
		// Refuses paths that resolve outside the mounted folder, for example a relative path
		// containing "..".
		if (!isInsideFolder(new File(fh.getPath()), file)) {
			return null;
		}
		if (file.exists()) {

			if (fh.isEncrypted()) {
				File tempFolder = new File(TempFileManager.getInstance().getTempDir());
				// The decrypted copy is named after the original file, placed in the shared temp
				// directory.
				retval = new File(tempFolder, file.getName());
				// Decrypt file if necessary
				new DownloadFile().decryptFileIfNecessary(mp, file, retval);
				// Only the decrypted temporary copy is removed on exit
				retval.deleteOnExit();
			} else {
				retval = file;
			}

			return retval;
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + resourcePath + StringDecoder.decode("") + login + StringDecoder.decode(""));
			return null;
		}
	}

	@Override
	public File createFile(String login, String password, String resourcePath) {

		FolderHolder fh;
		String relativePath;
		File retval;
		String mp;
		UserHolder userHolder;

		if ((userHolder = authenticate(login, password)) == null) {
			return null;
		}
		mp = FolderHolder.extractMountingPoint(resourcePath);
		if (!userHolder.isAllowed(mp, LookupStrings.WebResPerm.allowUpload)) {
			return null;
		}
		fh = UserManager.getInstance().fetchFolderByPk(mp, userHolder);
		if (fh == null) {
			return null;
		}
		relativePath = FolderHolder.extractRelativePathAfterMountingPoint(resourcePath);
		retval = new File(fh.getPath(), relativePath);
		if (!isInsideFolder(new File(fh.getPath()), retval)) {
			return null;
		}

		return retval;
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so with base /data/u,
	 * /data/u/x is inside but /data/ux and /data/u/../v (canonically /data/v) are not. The folder
	 * itself counts as inside, and an IOException yields false.
	 */
	public static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private UserHolder authenticate(String login, String password) {
		// A positive result from checkUser counts as success; the user is then looked up by login,
		// and any other result returns null.
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(login, password, null) > 0) {
			UserHolder userHolder;
			userHolder = UserManager.getInstance().fetchUserByLogin(login);
			return userHolder; 
		}
		return null;
	}
}
