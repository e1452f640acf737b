/*
 * Holds one public link's settings and answers questions about it from those fields and the file
 * system. initFolder prepares the link's folder and writes its metadata file. isSubFolderAllowed
 * confines a requested path to the shared folder and, when names are listed, to those names.
 * isDisabled and isAccessUnrestricted derive their answers from the flags, the password hash and
 * the expiry time.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A public link: the files of a folder shared by a user through an URL, possibly with a password,
 * an expiration date, uploads allowed (Quick Share) and a notification to its creator.
 */
public class PublicLinkBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id, userName, mountingPoint, folderPath, folderName, subFolder;
	/**
	 * These default to empty strings rather than null.
	 */
	private String endUserName = "", endUserEmail = "", notificationAddress = "";
	/**
	 * getFileNames returns this list itself, so callers edit it in place. An empty list lets
	 * isSubFolderAllowed accept any path inside the folder.
	 */
	private List<String> fileNames = new ArrayList<String>();
	private boolean uploads, disabled, notifyCreator, preserveHierarchy;
	/**
	 * 0 counts as no password in isAccessUnrestricted.
	 */
	private int passwordHash;
	/**
	 * createdOn is set when the object is built. An expiresOn of 0 or less never expires.
	 */
	private long createdOn = System.currentTimeMillis(), expiresOn;

	/** The file of a Quick Share folder that names its creator and expiration. */
	public static final String META_FILE = "syn_QSmeta.txt";

	/**
	 * Creates the folder of the link if it is missing, with the file naming its creator and expiration.
	 *
	 * @param mustBeEmpty whether the folder is emptied first
	 */
	public void initFolder(boolean mustBeEmpty) {
		File folder = getFolder();
		if (mustBeEmpty && folder.isDirectory()) {
			File[] files = folder.listFiles();
			// Only direct entries are deleted and their results are ignored; File.delete fails on
			// a non-empty subfolder, which then stays.
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		folder.mkdirs();
		File meta = new File(folder, META_FILE);
		// With mustBeEmpty the metadata file was just deleted, so it is rewritten. Otherwise an
		// existing file is kept even if the creator or expiry have changed since.
		if (!meta.exists()) {
			Properties p = new Properties();
			p.setProperty("creator", userName == null ? "" : userName);
			p.setProperty("expiresOn", String.valueOf(expiresOn));
			try (OutputStream out = new FileOutputStream(meta)) {
				p.store(out, null);
			} catch (IOException e) {
				// A write failure is only logged; the folder remains and may hold an incomplete
				// metadata file.
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}

	/**
	 * @return whether the folder lies inside the shared folder, under one of the shared names
	 */
	public boolean isSubFolderAllowed(String path) {
		// A null or blank path means the shared folder itself and is always allowed.
		if (path == null || path.trim().length() == 0) {
			return true;
		}
		try {
			// Canonical paths resolve ".." and links, and the trailing separator stops "/s/ab"
			// matching base "/s/a". For example, base "/s" with path "../t" gives "/t/", which is
			// refused.
			String base = new File(folderPath).getCanonicalPath() + File.separator;
			String target = new File(folderPath, path).getCanonicalPath() + File.separator;
			if (!target.startsWith(base)) {
				return false;
			}
			if (preserveHierarchy || fileNames.isEmpty()) {
				return true;
			}
			// On Windows the backslash is escaped for the regex split. For example, path "x/y"
			// gives first segment "x", which must appear in fileNames.
			String first = target.substring(base.length()).split(File.separator.equals("\\") ? "\\\\" : File.separator)[0];
			return fileNames.contains(first);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isAccessUnrestricted() {
		// Both conditions are needed: any password or enabled uploads makes access restricted.
		return passwordHash == 0 && !uploads;
	}

	public boolean isExpired() {
		return expiresOn > 0 && expiresOn < System.currentTimeMillis();
	}

	public File getFolder() {
		return new File(folderPath);
	}

	public File getHolderFolder() {
		return getFolder();
	}

	public File getSubFolder() {
		// subFolder is joined as given; nothing here checks it with isSubFolderAllowed.
		return subFolder == null ? getFolder() : new File(folderPath, subFolder);
	}

	public List<File> getSharedFiles() {
		List<File> list = new ArrayList<File>();
		for (String name : fileNames) {
			list.add(new File(folderPath, name));
		}
		return list;
	}

	public String getOwnerLogin() {
		return userName;
	}

	public boolean allowsUploads() {
		return uploads;
	}

	public void setUploads(boolean uploads) {
		this.uploads = uploads;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMountingPoint() {
		return mountingPoint;
	}

	public void setMountingPoint(String mountingPoint) {
		this.mountingPoint = mountingPoint;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}

	public String getEndUserName() {
		return endUserName;
	}

	public void setEndUserName(String endUserName) {
		this.endUserName = endUserName;
	}

	public String getEndUserEmail() {
		return endUserEmail;
	}

	public void setEndUserEmail(String endUserEmail) {
		this.endUserEmail = endUserEmail;
	}

	public String getNotificationAddress() {
		return notificationAddress;
	}

	public void setNotificationAddress(String notificationAddress) {
		this.notificationAddress = notificationAddress;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public boolean isDisabled() {
		// An expired link counts as disabled even when the flag is false, and setDisabled(false)
		// cannot revive it.
		return disabled || isExpired();
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isNotifyCreator() {
		return notifyCreator;
	}

	public void setNotifyCreator(boolean notifyCreator) {
		this.notifyCreator = notifyCreator;
	}

	public boolean isPreserveHierarchy() {
		return preserveHierarchy;
	}

	public void setPreserveHierarchy(boolean preserveHierarchy) {
		this.preserveHierarchy = preserveHierarchy;
	}

	public int getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(int passwordHash) {
		this.passwordHash = passwordHash;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}
}
