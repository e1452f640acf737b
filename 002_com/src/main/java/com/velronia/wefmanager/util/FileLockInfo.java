/*
 * A mutable record of a file lock: the folder key, the user, a file name relative to the folder,
 * and the lock and expiry times in epoch milliseconds. The four-argument constructor stamps the
 * current time and takes the expiry from configuration. getFile resolves the name against the
 * user's folder found by its key. isValid and isExpired check the fields and the clock.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;

public class FileLockInfo {

	private String folderPk;
	private long lockedAt;
	private String fileName;
	private String userName;
	private long expiresAt;

	public FileLockInfo() {
	}

	public FileLockInfo(final String folderPk, final String userName, final String fileName, final long lockedAt, final long expiresAt) {
		this.lockedAt = lockedAt;
		this.folderPk = folderPk;
		this.expiresAt = expiresAt;
		this.userName = userName;
		this.fileName = fileName;
	}

	public FileLockInfo(final String folderPk, final String userName, final String month, final String filename) {
		this.lockedAt = System.currentTimeMillis();
		this.folderPk = folderPk;
		// The default of 7200 minutes times 60000 gives 432000000 ms; lockedAt and expiresAt read
		// the clock separately and may differ by a few milliseconds.
		this.expiresAt = System.currentTimeMillis() + 60000L * AppConfig.getInstance().getIntValue("fileLockExpirationInMinutes", 60 * 24 * 5);
		this.userName = userName;
		// An empty or null month leaves the file name on its own.
		this.fileName = joinPath(month, filename);
	}

	/**
	 * This constructor leaves folderPk null and both times at 0, so isValid is false and isExpired
	 * is true.
	 */
	public FileLockInfo(final String userName, final String fileName) {
		this.userName = userName;
		this.fileName = fileName;
	}


	public File getFile() {
		if (userName == null || fileName == null) {
			return null;
		} else {
			// The folder is looked up by both the user and folderPk; if no folder is found, the
			// result is null.
			final FolderHolder aFolder = UserManager.getInstance().fetchFolderByPk(userName, folderPk);
			if (aFolder == null){
				return null;
			} else {
				return new File(aFolder.getPath(), fileName);
			}
		}
	}

	public File getLockedFile() {
		if (userName == null || fileName == null) {
			return null;
		} else {
			// Resolves the same way as getFile.
			final FolderHolder aFolder = UserManager.getInstance().fetchFolderByPk(userName, folderPk);
			if (aFolder == null){
				return null;
			} else {
				return new File(aFolder.getPath(), fileName);
			}
		}
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFolderPk() {
		return folderPk;
	}

	public long getLockedAt() {
		return lockedAt;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isExpired() {
		// An expiry exactly equal to the current time does not count as expired yet.
		if (expiresAt < System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	public static String joinPath(final String path, final String token) {
		if (path == null || path.isEmpty()) {
			return token;
		} else {
			// "reports" and "a.txt" give "reports", then PATH_SEPARATOR, then "a.txt".
			return path + FileUtil2.PATH_SEPARATOR + token;
		}
	}

	public void setExpiresAt(final long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public void setFolderPk(final String folderPk) {
		this.folderPk = folderPk;
	}

	public void setLockedAt(final long milliSecs) {
		lockedAt = milliSecs;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public boolean isValid() {
		// expiresAt is not checked here, so an expired lock can still be valid.
		if (fileName == null || fileName.length() <= 0 ||
				userName == null || userName.length() <= 0 ||
				folderPk == null || folderPk.length() <= 0 ||
				lockedAt <= 0) {
			return false;
		} else {
			return true;
		}
	}
}
