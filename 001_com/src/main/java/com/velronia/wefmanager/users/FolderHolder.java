/*
 * Describes one shared folder: its path, display name, key and flags, plus a quota with its
 * measured disk usage. The quota text lives in source and the measured byte total in sourceTime.
 * computeDiskUsageIfNecessary fills sourceTime by walking path, and sets lastChecked to -1 while a
 * walk runs so that repeated calls skip it. setQuotaAndDiskUsage and getQuotaAndDiskUsage turn
 * source, sourceTime and lastChecked into one string and back. The display and over-quota checks
 * read those same fields.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.bean.LicBean;

import unnamed.StringDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FolderHolder implements Comparable<FolderHolder> {
	private boolean archived;
	private boolean enabled;
	private boolean directory;
	private boolean hidden;
	private String name;
	private String key;
	private String path;
	/**
	 * Holds the creation time despite its name; the full constructor sets it to the current time
	 * and getCreatedOn returns it.
	 */
	private long size;
	/**
	 * 0 means never measured, -1 means a measurement is running, and any other value is when load
	 * last finished.
	 */
	private long lastChecked;
	private List<NotificationBean> items = new ArrayList<NotificationBean>();
	private String source;
	/**
	 * Measured bytes under path; -1 until known.
	 */
	private long sourceTime = -1;

	private static final String EMPTY = "";

	public FolderHolder() {
		enabled = false;
		directory = false;
	}

	public FolderHolder(String path, String name, boolean enabled, boolean isDir,
			boolean hidden, boolean archived) {
		this.name = name;
		this.path = path;
		this.enabled = enabled;
		this.directory = isDir;
		this.hidden = hidden;
		this.archived = archived;
		this.size = System.currentTimeMillis();
	}

	public static String extractMountingPoint(String name) {
		if ( name == null ) {
			return null;
		}
		// Returns the text before the first '$', or the whole name when there is none; "share$sub"
		// gives "share".
		int at = name.indexOf('$');
		if (at < 0) {
			return name;
		} else {
			return name.substring(0, at);
		}
	}

	public static String extractRelativePathAfterMountingPoint(String name) {
		if ( name == null ) {
			return null;
		}
		int at = name.indexOf('$');
		if (at < 0) {
			// Without '$' there is no relative part.
			return EMPTY;
		} else {
			String ext = name.substring(at + 1);
			// Drop a leading separator character
			if (ext.startsWith(EMPTY) || ext.startsWith(StringDecoder.decode(""))) {
				ext = ext.substring(1);
			}
			return ext;
		}
	}

	// source + '|' + source time + '|' + last checked
	public void setQuotaAndDiskUsage(String defn) {
		if (defn == null || defn.trim().isEmpty()) {
			source = null;
			sourceTime = -1;
			lastChecked = 0;
		} else {
			Tokenizer lexer = new Tokenizer(defn, '|', false);
			// Anything other than exactly three fields resets the state, as empty input does.
			if (lexer.size() == 3) {
				source = lexer.tokenAt(0);
				sourceTime = FileUtil2.parseLongWithFallback(lexer.tokenAt(1), -1);
				lastChecked = FileUtil2.parseLongWithFallback(lexer.tokenAt(2), 0);
				// A saved -1 running marker is read as 0, so a measurement that was interrupted
				// does not block future measuring.
				if ( lastChecked == -1 ) {
					lastChecked = 0;
				}
			} else {
				LoggingFW.log(30000, this,
						StringDecoder.decode(""));
				source = null;
				sourceTime = -1;
				lastChecked = 0;
			}
		}
	}

	public String getRelativePath(File file) {
		// Assumes file lies under path; the result is whatever follows path's length in the
		// absolute path.
		return file.getAbsolutePath().substring(path.length());
	}

	public boolean isPublicRead() {
		return enabled;
	}

	public void setPublicRead(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSharedName() {
		return name;
	}

	public boolean isEncrypted() {
		return hidden;
	}

	public void setEncrypted(boolean hidden) {
		this.hidden = hidden;
	}

	public void setPkName(String key) {
		this.key = key;
	}

	public String getPkName() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public String getEncodedKey() {
		String enc = getPkNameNeverNull();
		try {
			// If the encoding is rejected, the unencoded key is returned.
			enc = URLEncoder.encode(enc, EMPTY);
		} catch (UnsupportedEncodingException e) {
			// Fall back to the unencoded value
		}
		return enc;
	}

	public boolean isRecyclingBinEnabled() {
		return archived;
	}

	public int getPermissionsForPublicFolders() {
		// Read gives 0x1; a directory adds 0x02, 0x04, 0x08, 0x10, 0x20 and 0x40, so both flags
		// together give 0x7F. UserHolder.isAllowed tests bits 1, 2, 4, 16, 32 and 64 against a
		// folder entry's permission flag.
		int flags = 0;
		if (enabled) {
			flags |= 0x1;
		}
		if ( directory ) {
			// Directories carry all of these capability bits
			flags |= 0x10;

			flags |= 4;
			flags |= 0x20;
			flags |= 0x08;
			flags |= 0x02;

			flags |= 0x40;
		}

		return flags;
	}

	@Override
	public int compareTo(FolderHolder o) {
		// A null argument compares as equal; otherwise names compare ignoring case, while equals
		// compares keys.
		if (o == null) {
			return 0;
		}
		return name.compareToIgnoreCase(o.name);
	}

	public String getQuotaUsageForWeb(boolean line1) {
		if (line1) {
			if ( source==null || source.isEmpty() ) {
				return StringDecoder.decode("");
			} else {
				if (sourceTime == -1) {
					return StringDecoder.decode("") + source;
				} else {
					return StringDecoder.decode("") + FileUtil2.formatSize(sourceTime)
							+ EMPTY + source;
				}
			}
		} else {
			if ( source==null || source.isEmpty() ) {
				return StringDecoder.decode("");
			}
			if (sourceTime == -1) {
				return StringDecoder.decode("") + source;
			} else {
				if ( isOverQuota() ) {
					return StringDecoder.decode("") + FileUtil2.formatSize(sourceTime)
							+ EMPTY + source + StringDecoder.decode("");
				} else {
					return FileUtil2.formatSize(sourceTime)
							+ EMPTY + source;
				}
			}
		}
	}

	public boolean isPublicWrite() {
		return directory;
	}

	public void setQuota(String source) {
		this.source = source;
	}

	public void setSharedName(String name) {
		this.name = name;
	}

	public boolean isOverQuota() {
		// License types below 3 never report over quota.
		if (LicBean.getInstance().getLicType() < 3) {
			return false;
		}
		if (source==null || source.isEmpty() ) {
			return false;
		}
		// source is parsed as a byte limit, and a limit that is not positive means no quota.
		// Example: a limit of 1000 with sourceTime 1500 is over quota.
		long date = FileUtil2.parseSize(source);
		if ( date <= 0 ) {
			return false;
		}
		if (this.sourceTime > date) {
			return true;
		} else {
			return false;
		}
	}

	public long getCreatedOn() {
		return size;
	}

	public void computeDiskUsageIfNecessary(boolean async) {
		if (source==null || source.isEmpty() ) {
			return;
		}
		// A quota that cannot be parsed is logged, and no measurement is made.
		if (FileUtil2.parseSize(source) == -1) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + source + StringDecoder.decode(""));
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + key
					+ StringDecoder.decode("") + source);
			return;
		}

		// A measurement is already running.
		if (lastChecked == -1) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return;
		}

		// Set before the thread starts, so a second call in the meantime returns at the check
		// above.
		lastChecked = -1; // Mark as loading so no one else attempts to load this
		Runnable task = new Runnable() {
			@Override
			public void run() {
				load();
			}
		};
		// With async the caller returns at once and sourceTime changes later on the new thread;
		// otherwise the walk runs on the caller's thread.
		if (async) {
			Thread t = new Thread(task);
			t.start();
		} else {
			task.run();
		}
	}

	private void load() {
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + key + StringDecoder.decode("")
				+ sourceTime);
		long start = System.currentTimeMillis();
		File file = new File(path);
		// If path does not exist, sourceTime and lastChecked are left alone. lastChecked then
		// stays -1, and later calls return early until setLastChecked or setQuotaAndDiskUsage
		// changes it.
		if (file.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			sourceTime = FileUtil.totalSize(file, null);
			lastChecked = System.currentTimeMillis();
		}
		long end = System.currentTimeMillis();
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("")
				+ FileUtil2.formatDuration(end - start) + StringDecoder.decode("") + sourceTime);
	}

	public void setPublicWrite(boolean directory) {
		this.directory = directory;
	}

	public List<NotificationBean> getNotifications() {
		return items;
	}

	public long getSourceTime() {
		return sourceTime;
	}

	public String getQuota() {
		return source;
	}

	public void setRecyclingBinEnabled(boolean archived) {
		this.archived = archived;
	}

	public void setCreatedOn(long size) {
		this.size = size;
	}

	public void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	public void setSourceTime(long sourceTime) {
		this.sourceTime = sourceTime;
	}

	public String getPkNameNeverNull() {
		// The first call with no key copies name into key, so the key stays fixed afterwards even
		// if the name changes.
		if ( key==null ) {
			this.key = name;
			return name;
		} else {
			return key;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof FolderHolder) {
			// Equality is by key, falling back to name; an instance with neither set makes this
			// throw NullPointerException.
			return getPkNameNeverNull().equals(((FolderHolder) other).getPkNameNeverNull());
		} else {
			return false;
		}
	}

	public long getLastChecked() {
		return lastChecked;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getQuotaAndDiskUsage() {
		if ( source==null || source.isEmpty() ) {
			return EMPTY;
		}
		// The -1 running marker is saved as 0.
		long checked = this.lastChecked;
		if ( checked == -1 ) {
			checked = 0;
		}
		return source + StringDecoder.decode("") + sourceTime + StringDecoder.decode("") + checked;
	}

	public boolean hasSource() {
		if ( source==null || source.isEmpty() ) {
			return false;
		}

		// Only a positive parsed limit counts; -1 and 0 do not.
		if (FileUtil2.parseSize(source) > 0) {
			return true;
		} else {
			return false;
		}
	}
}
