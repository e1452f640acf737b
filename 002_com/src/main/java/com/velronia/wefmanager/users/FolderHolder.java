package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.wefmanager.bean.NotificationBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A shared folder of the file manager (a mounting point): its path on disk, names, public rights,
 * quota and the addresses notified of its uploads and downloads.
 */
public class FolderHolder implements Comparable<FolderHolder> {

	private static final String QUOTA_SEPARATOR = "|";

	private String path, sharedName, pkName, quota;
	private boolean publicRead, publicWrite, encrypted, recyclingBinEnabled;
	private long createdOn, diskUsage = -1;
	private List<NotificationBean> notifications = new ArrayList<NotificationBean>();

	public FolderHolder() {
	}

	public FolderHolder(String path, String sharedName, boolean publicRead, boolean publicWrite, boolean encrypted, boolean recyclingBinEnabled) {
		this.path = path;
		this.sharedName = sharedName;
		this.pkName = sharedName;
		this.publicRead = publicRead;
		this.publicWrite = publicWrite;
		this.encrypted = encrypted;
		this.recyclingBinEnabled = recyclingBinEnabled;
		this.createdOn = System.currentTimeMillis();
	}

	/**
	 * @return the mounting point of a resource path such as <code>/mountingPoint/folder/file</code>
	 */
	public static String extractMountingPoint(String resourcePath) {
		String p = stripLeadingSlashes(resourcePath);
		int i = p.indexOf('/');
		return i < 0 ? p : p.substring(0, i);
	}

	/**
	 * @return the part of a resource path after its mounting point, without a leading slash
	 */
	public static String extractRelativePathAfterMountingPoint(String resourcePath) {
		String p = stripLeadingSlashes(resourcePath);
		int i = p.indexOf('/');
		return i < 0 ? "" : stripLeadingSlashes(p.substring(i));
	}

	private static String stripLeadingSlashes(String p) {
		if (p == null) {
			return "";
		}
		p = p.replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return p;
	}

	/**
	 * @return the path of the file relative to this folder, or its absolute path when it lies outside
	 */
	public String getRelativePath(File file) {
		String root = new File(path).getAbsolutePath();
		String abs = file.getAbsolutePath();
		if (abs.startsWith(root)) {
			return stripLeadingSlashes(abs.substring(root.length()));
		}
		return abs;
	}

	/**
	 * Public folders give read rights when publicly readable and all the others when publicly writable.
	 */
	public int getPermissionsForPublicFolders() {
		int perm = publicRead ? MountingPoint.PERM_READ : 0;
		if (publicWrite) {
			perm |= MountingPoint.getFullPermission() & ~MountingPoint.PERM_READ;
		}
		return perm;
	}

	/**
	 * Computes the disk usage when a quota applies, or always when forced.
	 */
	public synchronized void computeDiskUsageIfNecessary(boolean force) {
		if (force || getQuotaBytes() > 0) {
			File dir = new File(path);
			diskUsage = dir.exists() ? FileUtil.totalSize(dir, null) : 0;
		}
	}

	private long getQuotaBytes() {
		if (quota == null || quota.trim().length() == 0) {
			return -1;
		}
		return FileUtil2.parseSize(quota.trim());
	}

	public boolean isOverQuota() {
		long q = getQuotaBytes();
		return q > 0 && diskUsage >= q;
	}

	public String getQuotaUsageForWeb(boolean withQuota) {
		String usage = FileUtil2.formatSize(diskUsage < 0 ? 0 : diskUsage);
		if (withQuota && getQuotaBytes() > 0) {
			return usage + " / " + FileUtil2.formatSize(getQuotaBytes());
		}
		return usage;
	}

	/**
	 * @return the quota and the last known disk usage, as stored in the users file
	 */
	public String getQuotaAndDiskUsage() {
		return (quota == null ? "" : quota) + QUOTA_SEPARATOR + diskUsage;
	}

	public void setQuotaAndDiskUsage(String value) {
		if (value == null) {
			return;
		}
		int i = value.indexOf(QUOTA_SEPARATOR);
		quota = i < 0 ? value.trim() : value.substring(0, i).trim();
		if (i >= 0) {
			try {
				diskUsage = Long.parseLong(value.substring(i + 1).trim());
			} catch (NumberFormatException e) {
				diskUsage = -1;
			}
		}
	}

	@Override
	public int compareTo(FolderHolder o) {
		return getPkNameNeverNull().compareToIgnoreCase(o.getPkNameNeverNull());
	}

	public String getPkNameNeverNull() {
		return pkName == null ? "" : pkName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSharedName() {
		return sharedName;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	public String getQuota() {
		return quota;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}

	public boolean isPublicRead() {
		return publicRead;
	}

	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public boolean isPublicWrite() {
		return publicWrite;
	}

	public void setPublicWrite(boolean publicWrite) {
		this.publicWrite = publicWrite;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isRecyclingBinEnabled() {
		return recyclingBinEnabled;
	}

	public void setRecyclingBinEnabled(boolean recyclingBinEnabled) {
		this.recyclingBinEnabled = recyclingBinEnabled;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public List<NotificationBean> getNotifications() {
		return notifications;
	}
}
