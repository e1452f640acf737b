package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FolderStats;
import com.velronia.sradef.webdav.LookupStrings;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A user of the file manager: login, names, home folder with its quota and automatic cleaning,
 * and the shared folders mapped to the user.
 */
public class UserHolder implements Comparable<UserHolder> {

	private static final long DAY = 24L * 60 * 60 * 1000;
	/** The folder permission bit of each WebResPerm, in its order. */
	private static final int[] PERMISSION_BITS = { MountingPoint.PERM_READ, MountingPoint.PERM_WRITE, MountingPoint.PERM_DELETE,
			MountingPoint.PERM_RENAME, MountingPoint.PERM_COPY_PASTE, MountingPoint.PERM_NEW_FOLDER, MountingPoint.PERM_ZIP_UNZIP };

	private String login, fullName, email, homePath, quota;
	private int browserType, level, autoCleanDays;
	private boolean plex, hfEncrypted, recyclingBinEnabled;
	private long actualDiskUsage = -1;
	private List<UserFolder> folderMappings = new ArrayList<UserFolder>();

	/**
	 * @return the home folder, created when missing; null when the user has none
	 */
	public File getHomeDirectory() {
		if (homePath == null || homePath.trim().length() == 0) {
			return null;
		}
		File dir = new File(homePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.exists() ? dir : null;
	}

	/**
	 * @return the home folder seen as a shared folder
	 */
	public FolderHolder getFolderHolderForHome() {
		FolderHolder folder = new FolderHolder(homePath, "SYNAMAN_USER_HOME", false, false, hfEncrypted, recyclingBinEnabled);
		folder.setQuota(quota);
		return folder;
	}

	/**
	 * Maps the shared folder to this user with the given rights, replacing an earlier mapping.
	 */
	public void addFolder(FolderHolder folder, boolean read, boolean write, boolean includeFolders, boolean copyPaste, boolean delete, boolean newFolder, boolean rename, boolean zipUnzip) {
		UserFolder link = null;
		for (UserFolder uf : folderMappings) {
			if (uf.getSharedFolderNamePk().equals(folder.getPkNameNeverNull())) {
				link = uf;
			}
		}
		if (link == null) {
			link = new UserFolder();
			link.setUserLogin(login);
			link.setSharedFolderNamePk(folder.getPkNameNeverNull());
			folderMappings.add(link);
		}
		link.setAllowRead(read);
		link.setAllowWrite(write);
		link.setIncludeFolders(includeFolders);
		link.setAllowCopyPaste(copyPaste);
		link.setAllowDelete(delete);
		link.setAllowNewFolder(newFolder);
		link.setAllowRename(rename);
		link.setAllowZipUnzip(zipUnzip);
	}

	public synchronized void calculateDiskUsage() {
		File home = getHomeDirectory();
		actualDiskUsage = home == null ? 0 : FileUtil.totalSize(home, null);
	}

	/**
	 * Calculates the disk usage on a thread of its own.
	 */
	public void calculateDiskUsageMT() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				calculateDiskUsage();
			}
		}).start();
	}

	private long getQuotaBytes() {
		if (quota == null || quota.trim().length() == 0) {
			return -1;
		}
		return FileUtil2.parseSize(quota.trim());
	}

	public boolean isOverQuota() {
		long q = getQuotaBytes();
		if (q <= 0) {
			return false;
		}
		if (actualDiskUsage < 0) {
			calculateDiskUsage();
		}
		return actualDiskUsage >= q;
	}

	public String getActualDiskUsageAsStr(boolean withQuota) {
		String usage = FileUtil2.formatSize(actualDiskUsage < 0 ? 0 : actualDiskUsage);
		if (withQuota && getQuotaBytes() > 0) {
			return usage + " / " + FileUtil2.formatSize(getQuotaBytes());
		}
		return usage;
	}

	/**
	 * Deletes the files of the home folder older than the auto-clean period.
	 *
	 * @return the bytes freed, -1 when the home folder does not exist, -2 when auto-clean is off
	 */
	public long autoCleanHomeFolder() {
		if (homePath == null || !new File(homePath).isDirectory()) {
			return -1;
		}
		if (autoCleanDays <= 0) {
			return -2;
		}
		final File home = new File(homePath);
		final long expiration = System.currentTimeMillis() - DAY * autoCleanDays;
		long freed = 0;
		File[] children = home.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			FolderStats stats = FileUtil.deleteFiltered(children[i], new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.lastModified() < expiration;
				}
			});
			if (children[i].isFile() && children[i].lastModified() < expiration) {
				long size = children[i].length();
				if (children[i].delete()) {
					freed += size;
				}
			} else if (stats != null) {
				freed += stats.getTotalSize();
			}
		}
		return freed;
	}

	/**
	 * Writes one line per file of the home folder older than the given number of days.
	 *
	 * @param writeHeader whether a line naming the user is written first
	 * @param base the path the file names are made relative to; null for absolute names
	 */
	public FolderStats showOlderFiles(OutputStream stream, int olderThanDays, boolean writeHeader, Path base) {
		File home = homePath == null ? null : new File(homePath);
		if (home == null || !home.isDirectory()) {
			return new FolderStats(0, 0L);
		}
		if (writeHeader) {
			try {
				stream.write((StringDecoder.decode("") + getFullNameNeverBlank() + StringDecoder.decode("") + login + "\r\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				return new FolderStats(0, 0L);
			}
		}
		final long expiration = System.currentTimeMillis() - DAY * olderThanDays;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File f = new File(dir, name);
				return f.isDirectory() || f.lastModified() < expiration;
			}
		};
		return FileUtil.collectStats(home, filter, false, new UserHolder$4(this, base, stream));
	}

	/**
	 * Creates two sample folders, each holding a file dated before the auto-clean period, in the home folder.
	 */
	public void simulateOlderFiles() {
		File home = getHomeDirectory();
		if (home == null) {
			return;
		}
		for (int i = 1; i <= 2; i++) {
			File dir = new File(home, StringDecoder.decode("") + i);
			dir.mkdirs();
			File file = new File(dir, StringDecoder.decode("") + i);
			FileUtil2.writeTextFile(file, StringDecoder.decode(""), "UTF-8");
			file.setLastModified(System.currentTimeMillis() - DAY * (Math.max(autoCleanDays, 1) + i));
		}
	}

	/**
	 * @return whether the user holds the right on the mounting point: all rights at home, the mapped rights
	 *         on a shared folder, the public rights on a public folder
	 */
	public boolean isAllowed(String mountingPoint, LookupStrings.WebResPerm perm) {
		if ("SYNAMAN_USER_HOME".equals(mountingPoint)) {
			return getHomeDirectory() != null;
		}
		int flags = 0;
		for (UserFolder uf : folderMappings) {
			if (uf.getSharedFolderNamePk().equals(mountingPoint)) {
				flags |= uf.getPermFlag();
			}
		}
		FolderHolder folder = UserManager.getInstance().getFolderByName(mountingPoint);
		if (folder != null && (folder.isPublicRead() || folder.isPublicWrite())) {
			flags |= folder.getPermissionsForPublicFolders();
		}
		return (flags & PERMISSION_BITS[perm.ordinal()]) != 0;
	}

	public boolean matches(String otherLogin) {
		return login != null && login.equalsIgnoreCase(otherLogin);
	}

	public boolean isEmailSameAsLogin() {
		return email == null || email.trim().length() == 0 || email.equalsIgnoreCase(login);
	}

	@Override
	public int compareTo(UserHolder o) {
		return String.valueOf(login).compareToIgnoreCase(String.valueOf(o.login));
	}

	public String getFullNameNeverBlank() {
		return fullName == null || fullName.trim().length() == 0 ? login : fullName;
	}

	/**
	 * @return the e-mail address; the login when none is set
	 */
	public String getEmail() {
		return isEmailSameAsLogin() ? login : email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
		for (UserFolder uf : folderMappings) {
			uf.setUserLogin(login);
		}
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getHomePath() {
		return homePath;
	}

	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	public String getQuota() {
		return quota;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}

	public int getBrowserType() {
		return browserType;
	}

	public void setBrowserType(int browserType) {
		this.browserType = browserType;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAutoCleanDays() {
		return autoCleanDays;
	}

	public void setAutoCleanDays(int autoCleanDays) {
		this.autoCleanDays = autoCleanDays;
	}

	public boolean isPlex() {
		return plex;
	}

	public void setPlex(boolean plex) {
		this.plex = plex;
	}

	public boolean isHfEncrypted() {
		return hfEncrypted;
	}

	public void setHfEncrypted(boolean hfEncrypted) {
		this.hfEncrypted = hfEncrypted;
	}

	public boolean isRecyclingBinEnabled() {
		return recyclingBinEnabled;
	}

	public void setRecyclingBinEnabled(boolean recyclingBinEnabled) {
		this.recyclingBinEnabled = recyclingBinEnabled;
	}

	public long getActualDiskUsage() {
		return actualDiskUsage;
	}

	public void setActualDiskUsage(long actualDiskUsage) {
		this.actualDiskUsage = actualDiskUsage;
	}

	public List<UserFolder> getFolderMappings() {
		return folderMappings;
	}
}
