package com.velronia.wefmanager.recycle;

import static unnamed.StringDecoder.decode;

import com.velronia.archive.MetadataArchive;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.CacheEntry;
import com.velronia.common.util.FileUtil;
import com.velronia.util.FileUtils2;
import com.velronia.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.actions.SortMode;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.Resource;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecycleBin implements Probe {

	private static final String LOG_TAG = "com.velronia.wefmanager.i.L";
	
	private Hashtable<String, FileRecord> items;
	private static RecycleBin instance = null;

	/**
	 * Lists all recycle items owned by the given user (owner compared case insensitively)
	 * in the order requested in sort mode.
	 */
	public List<FileRecord> listForUser(SortMode mode, String author) {
		List<FileRecord> list = new ArrayList<FileRecord>();
		// Add to the list all items belonging to the user
		Iterator<FileRecord> it = items.values().iterator();
		while (it.hasNext()) {
			FileRecord item = it.next();
			if (item.origin.equals("SYNAMAN_USER_HOME")) {
				if (item.owner.equalsIgnoreCase(author)) {
					list.add(item);
				}
			}
		}
		return sortItems(mode, list);
	}

	/**
	 * Lists all recycle items of the given origin in the order requested in sort mode.
	 */
	public List<FileRecord> listByOrigin(SortMode mode, String origin) {
		List<FileRecord> list = new ArrayList<FileRecord>();

		Iterator<FileRecord> it = items.values().iterator();
		while (it.hasNext()) {
			FileRecord item = it.next();
			if (item.origin.equals(origin)) {
				list.add(item);
			}
		}
		return sortItems(mode, list);
	}

	/**
	 * Expired items are removed
	 */
	@Override
	public void runCheck(boolean shuttingDown) {
		if (shuttingDown) {
			return;
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(decode(""));
				purgeExpired();
			}
		};
		new Thread(run).start();
	}

	@Override
	public String getName() {
		return decode("");
	}

	/**
	 * Loading Recycle Bin items
	 *
	 */
	private void loadItems() {
		items = new Hashtable<String, FileRecord>();
		PatternFileFilter filter = new PatternFileFilter();
		filter.addInclude(MetadataArchive.getTag());
		File[] files = RecycleBin.getRecycleDir().listFiles(filter);

		// Creating and caching recycle bin entries
		for (File file : files) {
			try {
				FileRecord item = new FileRecord(file);
				this.items.put(item.getKey(), item);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, LOG_TAG, decode("") + file.getAbsolutePath() + decode("") + e.getMessage());
			}
		}
	}

	private void purgeExpired() {
		Iterator<FileRecord> it = listAll(null).iterator();
		while (it.hasNext()) {
			FileRecord item = it.next();
			if (item.isExpired()) {
				items.remove(item.getKey());
				item.purge();
			}
		}
	}

	/**
	 * Whether items deleted from the given origin are kept in the Recycle Bin for later restore:
	 * the origin must be the user's enabled home folder or a known cache entry.
	 */
	protected boolean canRestore(String user, String sourceDirPath) {

		// Requires license level 3 or higher
		if (LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}

		if (sourceDirPath == null) {
			return false;
		}

		// Strip the trailing character
		if (sourceDirPath.endsWith(decode(""))) {
			sourceDirPath = FileUtil.chopLast(sourceDirPath, 1);
		}

		// Personal Home
		if (sourceDirPath.startsWith("SYNAMAN_USER_HOME")) {
			CacheFolder folder = AccountManager.getInstance().getFolder(user);
			if (folder == null) {
				LoggingFW.log(40000, LOG_TAG, decode("") + user + decode(""));
				return false;
			}
			// Document can be restored if personal home is enabled
			return (folder.isEnabled() && true);
		}

		else {
			CacheEntry2 entry = AccountManager.getInstance().getEntry(sourceDirPath);
			if (entry == null) {
				LoggingFW.log(40000, LOG_TAG, decode("") + sourceDirPath + decode(""));
				return false;
			}

			return entry.isArchived();
		}
	}

	public CacheEntry recycleInternal(String user, String origin, File fileToDelete, boolean directDelete) {
		LoggingFW.log(10000, LOG_TAG, decode("") + fileToDelete + decode("") + user + decode("") + origin);

		long size = fileToDelete.length();

		// Archive the item when its origin can be restored and it fits the limits;
		// a failed archive aborts only when configured so
		if (this.canRestore(user, origin) && (this.getRetentionDays() > 0) && (size < this.getMaxSize())
				&& this.archiveItem(user, origin, fileToDelete) == null
				&& Settings.getInstance().getBoolean("recycleBinAbortOnError")) {
			LoggingFW.log(30000, this, decode("") + fileToDelete.getAbsolutePath() + decode(""));
			return null;
		}

		if (directDelete) { // dispose the file here
			if (fileToDelete.isFile()) {
				if (fileToDelete.delete()) {
					return new CacheEntry(1, size);
				}
				return new CacheEntry(0, 0);
			}
			if (fileToDelete.isDirectory()) {
				return FileUtils2.deleteMatching(fileToDelete, (FileFilter) null); // dispose the entire directory
			}

			return null;
		}

		// The file is left in place; only its counts are reported
		if (fileToDelete.isFile()) {
			return new CacheEntry(1, size);
		}

		if (fileToDelete.isDirectory()) {
			CacheEntry entry = new CacheEntry(0, 0);

			CacheEntry tmp = FileUtils2.summarize(fileToDelete, null);
			entry.add(tmp);

			return entry;
		}

		return null;
	}

	private List<FileRecord> sortItems(SortMode mode, List<FileRecord> items) {
		// Sorting
		if (mode == SortMode.NATURAL) {
			Collections.sort(items);
		} else if (mode == SortMode.DELETED_DESC) {
			Collections.sort(items, new DeletedTimeDescendingComparator());
		} else if (mode == SortMode.SIZE_ASC) {
			Collections.sort(items, new SizeAscendingComparator());
		} else if (mode == SortMode.SIZE_DESC) {
			Collections.sort(items, new SizeDescendingComparator());
		} else if (mode == SortMode.NAME_ASC) {
			Collections.sort(items, new NameAscendingComparator());
		} else if (mode == SortMode.PATH_DESC) {
			Collections.sort(items, new PathDescendingComparator());
		}
		return items;
	}

	
	public int getRetentionDays() {
		return Settings.getInstance().getInt("recycleBinRetentionDays", 7);
	}

	
	private RecycleBin() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(decode(""));
				loadItems();
			}
		};
		
		boolean skip = System.getProperty("skip.threading.when.reading.recycle.artifacts", "false").equalsIgnoreCase(decode(""));
		if (skip) {
			r.run();
		} else {
			new Thread(r).start();
			HangMonitor.getInstance().addProbe(this);
		}
	}


	/**
	 * A null mode returns the items unsorted
	 */
	public List<FileRecord> listAll(SortMode mode) {
		List<FileRecord> list = new ArrayList<FileRecord>();
		list.addAll(items.values());
		if (mode == null) {
			return list;
		}
		// Sorting
		return sortItems(mode, list);
	}

	public int count() {
		return this.items.size();
	}

	public static RecycleBin getInstance() {
		if (instance == null) {
			instance = new RecycleBin();
		}
		return instance;
	}

	public static File getRecycleDir() {
		String pathName = Settings.getInstance().getValue("recyclingBinPath", decode(""));
		File dir = new File(pathName);
		if (dir.exists() == false) {
			if (!dir.mkdirs()) {
				LoggingFW.log(40000, LOG_TAG, decode("") + pathName);
				return null;
			}
		}
		return dir;
	}

	/**
	 * Creates a recycle record for the deleted item and disposes it
	 */
	public CacheEntry recycle(String user, String origin, File fileToDelete, boolean directDelete) {
		return this.recycleInternal(user, origin, fileToDelete, directDelete);
	}

	public SortMode parseSortMode(String str) {
		if (str == null) {
			str = decode("");
		}
		if (str.equals("")) {
			return SortMode.NATURAL;
		}
		if (str.equals(decode(""))) {
			return SortMode.DELETED_DESC;
		}
		if (str.equals(decode(""))) {
			return SortMode.SIZE_ASC;
		}
		if (str.equals(decode(""))) {
			return SortMode.SIZE_DESC;
		}
		if (str.equals(decode(""))) {
			return SortMode.NAME_ASC;
		}
		if (str.equals(decode(""))) {
			return SortMode.PATH_DESC;
		}
		return SortMode.DELETED_DESC;
	}

	public long getMaxSize() {
		String strSize = Settings.getInstance().getValue("recycleBinMaxSize", decode(""));
		long size = FileUtil.parseSize(strSize);
		if (size == -1) {
			size = 2147483648L;
		}
		return size;
	}

	/**
	 * Collects size summaries of the recycled items per user home and per origin
	 */
	public void collectSummaries(List<Resource> byUsers, List<Resource> byOrigins) {
		List<FileRecord> fileList = listAll(null);
		Map<String, Resource> userTable = new HashMap<String, Resource>();
		Map<String, Resource> originTable = new HashMap<String, Resource>();

		Iterator<FileRecord> it = fileList.iterator();
		while (it.hasNext()) {
			FileRecord item = it.next();
			if (item.origin.equals("SYNAMAN_USER_HOME")) {
				String userName = item.owner;
				Resource HomeSum = userTable.get(userName);

				// Calculating the size of the user's home in the recycle bin
				if (HomeSum == null) {
					HomeSum = new UserHomeSummary(userName, item.totalSize);
					userTable.put(userName, HomeSum);
				} else {
					HomeSum.addSize(item.totalSize);
				}
			} else {
				String origin = item.origin;
				Resource homeSum = originTable.get(origin);

				// Calculating the size of the origin in the recycle bin
				if (homeSum == null) {
					homeSum = new EncodedSummary(origin, item.totalSize);
					originTable.put(origin, homeSum);
				} else {
					homeSum.addSize(item.totalSize);
				}
			}
		}
		byUsers.addAll(userTable.values());
		byOrigins.addAll(originTable.values());
		Collections.sort(byUsers);
		Collections.sort(byOrigins);
	}

	/**
	 * Searching by name in the order requested in sort mode
	 */
	public List<FileRecord> listByName(SortMode mode, String name) {
		List<FileRecord> list = new ArrayList<FileRecord>();

		Iterator<FileRecord> it = items.values().iterator();
		while (it.hasNext()) {
			FileRecord item = it.next();
			File file = new File(item.path);
			if (item.hasName) {
				if (item.name != null && item.name.equals(name)) {
					list.add(item);
				}
			} else {
				if (file.getName().equals(name)) {
					list.add(item);
				}
			}
		}
		return sortItems(mode, list);
	}

	/**
	 * Archives the file into the recycle bin; directories are zipped first. Assumes the caller
	 * has checked that the origin can be restored. Returns null on failure.
	 */
	private FileRecord archiveItem(String user, String origin, File originalFile) {
		// Trim the trailing character
		if (origin.endsWith(decode(""))) {
			origin = origin.substring(0, origin.length() - 1);
		}

		File zip = originalFile;
		String nameWithinZip = originalFile.getName();
		boolean isTempCopy = false;

		if (originalFile.isDirectory() == true) {
			String tmpFile = new StringBuilder(String.valueOf(FileUtil.randomName(8))).append(decode("")).toString();
			String fullTargetPath = new StringBuilder(originalFile.getParentFile().getAbsolutePath()).append(FileUtil.SEPARATOR).append(tmpFile).toString();
			try {
				ArchiveUtil.zipDirectoryAll(originalFile.getAbsolutePath(), fullTargetPath);
			} catch (Throwable e) {
				LoggingFW.log(40000, LOG_TAG, decode("") + e.getClass().getName() + decode("")
						+ e.getMessage());
				return null;
			}
			zip = new File(fullTargetPath);
			isTempCopy = true;
		}

		// Creating record
		FileRecord item = new FileRecord(zip, user, origin, isTempCopy, nameWithinZip);
		OpResult result = item.store(false);
		if (isTempCopy) { // remove the temporary zip
			zip.delete();
		}
		if (result.getStatus() == OpResult.SUCCESS) {
			// Everything looks good, cache the entry
			this.items.put(item.getKey(), item);
			return item;
		}

		LoggingFW.log(40000, LOG_TAG, decode("") + zip.getAbsolutePath() + decode("")
				+ result.getMessage());

		return null;
	}

	public FileRecord getItem(String key) {
		return items.get(key);
	}

	public void removeItem(FileRecord item) {
		OpResult result = item.delete();
		if (result.getStatus() == OpResult.SUCCESS) {
			items.remove(item.getKey());
		} else {
			LoggingFW.log(40000, LOG_TAG, decode("") + result.getMessage());
		}
	}
}
