/*
 * Keeps an in-memory map of recycled artifacts. The map is loaded from the files in the configured
 * recycle-bin folder and updated as items are archived, deleted or purged. Deleting through
 * moveToRecycleBin first archives the item into the bin when its origin allows restore, retention
 * days are positive and its size is under the maximum, zipping directories first. It then
 * optionally removes the original. The listing methods filter the map by mounting point, owner or
 * name and sort the result with the comparator chosen by ArtifactSortingOrder. The singleton's
 * constructor loads the map and registers with the scheduler, whose runs purge stale items.
 */
package com.velronia.wefmanager.recycler;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FlaggedEntry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.RbSummaryBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseChecker2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecycleBinManager implements ScheduledTask {

	/** The orders the recycled artifacts can be listed in. */
	public enum ArtifactSortingOrder {
		/**
		 * parseSortingOrder maps request text to these values, and any unrecognised text falls
		 * back to DELETED_DESC.
		 */
		NATURAL, DELETED_DESC, SIZE_ASC, SIZE_DESC, NAME_ASC, PATH_DESC
	}

	private static final String LOG_TAG = "com.velronia.wefmanager.i.L";
	
	/**
	 * Keyed by RbArtifact.getKeyValue(); loadItems and archiveItem are the only writers that add,
	 * and purgeExpired and deleteArtifact the only ones that remove.
	 */
	private Hashtable<String, RbArtifact> items = new Hashtable<String, RbArtifact>();
	private static RecycleBinManager instance = null;

	/**
	 * Lists all recycle items owned by the given user (owner compared case insensitively)
	 * in the order requested in sort mode.
	 */
	public List<RbArtifact> getArtifacts(ArtifactSortingOrder mode, String author) {
		List<RbArtifact> list = new ArrayList<RbArtifact>();
		// Add to the list all items belonging to the user
		Iterator<RbArtifact> it = items.values().iterator();
		while (it.hasNext()) {
			RbArtifact item = it.next();
			// Only home-folder items are counted, so items this user deleted from shared folders
			// are left out.
			if (item.getMountingPoint().equals("SYNAMAN_USER_HOME")) {
				if (item.getDeletedBy().equalsIgnoreCase(author)) {
					list.add(item);
				}
			}
		}
		return sortItems(mode, list);
	}

	/**
	 * Lists all recycle items of the given origin in the order requested in sort mode.
	 */
	public List<RbArtifact> listArtifacts(ArtifactSortingOrder mode, String origin) {
		List<RbArtifact> list = new ArrayList<RbArtifact>();

		Iterator<RbArtifact> it = items.values().iterator();
		while (it.hasNext()) {
			RbArtifact item = it.next();
			// This is an exact, case-sensitive match, so passing "SYNAMAN_USER_HOME" lists the
			// home items of every user.
			if (item.getMountingPoint().equals(origin)) {
				list.add(item);
			}
		}
		return sortItems(mode, list);
	}

	/**
	 * Expired items are removed
	 */
	@Override
	public void runScheduledTask(boolean silent) {
		// Purging runs on its own thread so the scheduler's call returns at once; the silent flag
		// is not used.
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
	public String getScheduledTaskName() {
		return decode("");
	}

	/**
	 * Loading Recycle Bin items
	 *
	 */
	private void loadItems() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(RbArtifact.RB_EXTENSION);
			}
		};
		// Only files ending in RbArtifact.RB_EXTENSION are treated as recycle records.
		File[] files = RecycleBinManager.getRecycleBinDir().listFiles(filter);

		// Creating and caching recycle bin entries
		for (File file : files) {
			// An entry that fails to load is logged at 40000 and skipped, so one bad file does not
			// stop the rest from loading.
			try {
				RbArtifact item = new RbArtifact(file);
				// If a later file produces the same key, it replaces the earlier entry.
				this.items.put(item.getKeyValue(), item);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, LOG_TAG, decode("") + file.getAbsolutePath() + decode("") + e.getMessage());
			}
		}
	}

	private void purgeExpired() {
		// Iterates over the copy returned by listAll, so removing entries from the map inside the
		// loop does not disturb the iteration.
		Iterator<RbArtifact> it = listAll(null).iterator();
		while (it.hasNext()) {
			RbArtifact item = it.next();
			if (item.isStale()) {
				// Unlike deleteArtifact, this removes the entry from the map whatever
				// permanentlyDelete returns.
				items.remove(item.getKeyValue());
				item.permanentlyDelete();
			}
		}
	}

	/**
	 * Whether items deleted from the given origin are kept in the Recycle Bin for later restore:
	 * the origin must be the user's home folder or a shared folder with the recycle bin enabled.
	 */
	protected boolean canRestore(String user, String sourceDirPath) {

		// Requires license level 3 or higher
		if (new LicenseChecker2().getLicenseStatus(true) < 3) {
			return false;
		}

		if (sourceDirPath == null) {
			return false;
		}

		// Strip the trailing character
		if (sourceDirPath.endsWith(decode(""))) {
			// Only one trailing character is removed.
			sourceDirPath = sourceDirPath.substring(0, sourceDirPath.length() - 1);
		}

		// Personal Home
		if (sourceDirPath.startsWith("SYNAMAN_USER_HOME")) {
			// Any origin starting with the home marker, even one with a subpath after it, is
			// checked against the deleting user's own setting.
			UserHolder folder = UserManager.getInstance().fetchUserByLogin(user);
			if (folder == null) {
				LoggingFW.log(40000, LOG_TAG, decode("") + user + decode(""));
				return false;
			}
			// Document can be restored if personal home is enabled
			return (folder.isRecyclingBinEnabled() && true);
		}

		else {
			// Shared folders are looked up by the whole trimmed origin string.
			FolderHolder entry = UserManager.getInstance().getFolderByName(sourceDirPath);
			if (entry == null) {
				LoggingFW.log(40000, LOG_TAG, decode("") + sourceDirPath + decode(""));
				return false;
			}

			return entry.isRecyclingBinEnabled();
		}
	}

	/**
	 * With directDelete the original is removed here; otherwise it stays in place and only its
	 * counts are returned. It returns null when archiving failed and aborting is configured, or
	 * when the target is neither a file nor a directory.
	 */
	public FlaggedEntry recycleInternal(String user, String origin, File fileToDelete, boolean directDelete) {
		LoggingFW.log(10000, LOG_TAG, decode("") + fileToDelete + decode("") + user + decode("") + origin);

		// For a directory the size covers the whole tree, and it is measured before anything is
		// deleted so it can still be reported afterwards.
		long size = FileUtil.directoryStats(fileToDelete, null).getTotalSize();

		// Archive the item when its origin can be restored and it fits the limits;
		// a failed archive aborts only when configured so
		if (this.canRestore(user, origin) && (this.getRetentionDays() > 0) && (size < this.getMaxSize())
				&& this.archiveItem(user, origin, fileToDelete) == null
				&& AppConfig.getInstance().getBooleanValue("recycleBinAbortOnError")) {
			// Returning here leaves the original file untouched.
			LoggingFW.log(30000, this, decode("") + fileToDelete.getAbsolutePath() + decode(""));
			return null;
		}

		if (directDelete) { // dispose the file here
			if (fileToDelete.isFile()) {
				if (fileToDelete.delete()) {
					return new FlaggedEntry(1, size);
				}
				// A file that could not be deleted reports zeros.
				return new FlaggedEntry(0, 0);
			}
			if (fileToDelete.isDirectory()) {
				// A null filter is passed, so the whole directory tree is removed.
				return FileUtil.deleteFiltered(fileToDelete, null); // dispose the entire directory
			}

			return null;
		}

		// The file is left in place; only its counts are reported
		if (fileToDelete.isFile()) {
			return new FlaggedEntry(1, size);
		}

		if (fileToDelete.isDirectory()) {
			// Starts from zeros and merges in the directory's own statistics.
			FlaggedEntry entry = new FlaggedEntry(0, 0);

			entry.merge(FileUtil.directoryStats(fileToDelete, null));

			return entry;
		}

		return null;
	}

	/**
	 * Sorts the given list in place and returns that same list; a null mode matches no branch and
	 * leaves the order as it is.
	 */
	private List<RbArtifact> sortItems(ArtifactSortingOrder mode, List<RbArtifact> items) {
		// Sorting
		if (mode == ArtifactSortingOrder.NATURAL) {
			// NATURAL uses RbArtifact's own compareTo.
			Collections.sort(items);
		} else if (mode == ArtifactSortingOrder.DELETED_DESC) {
			Collections.sort(items, new DeletionDateDescComparator());
		} else if (mode == ArtifactSortingOrder.SIZE_ASC) {
			Collections.sort(items, new FileSizeComparator());
		} else if (mode == ArtifactSortingOrder.SIZE_DESC) {
			Collections.sort(items, new FileSizeDescComparator());
		} else if (mode == ArtifactSortingOrder.NAME_ASC) {
			Collections.sort(items, new NameAscendingComparator());
		} else if (mode == ArtifactSortingOrder.PATH_DESC) {
			Collections.sort(items, new FullPathDescComparator());
		}
		return items;
	}

	
	public int getRetentionDays() {
		// Defaults to 7 when unset, and a value of 0 or less turns archiving off in
		// recycleInternal.
		return AppConfig.getInstance().getIntValue("recycleBinRetentionDays", 7);
	}

	
	private RecycleBinManager() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(decode(""));
				loadItems();
			}
		};
		
		// Only when the property equals the decoded text, ignoring case, does the load run on the
		// calling thread. In that case the instance is never added to the scheduler, so no purge
		// runs.
		boolean skip = System.getProperty("skip.threading.when.reading.recycle.artifacts", "false").equalsIgnoreCase(decode(""));
		if (skip) {
			r.run();
		} else {
			// Because the load happens in the background, the map can still be empty or partly
			// filled just after getInstance returns.
			new Thread(r).start();
			TaskScheduler.getInstance().addTask(this);
		}
	}


	/**
	 * A null mode returns the items unsorted
	 */
	public List<RbArtifact> listAll(ArtifactSortingOrder mode) {
		List<RbArtifact> list = new ArrayList<RbArtifact>();
		// Copies the values so callers can sort or change the list without touching the map.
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

	/**
	 * The constructor's loading and scheduling happen on this first call.
	 */
	public static RecycleBinManager getInstance() {
		if (instance == null) {
			instance = new RecycleBinManager();
		}
		return instance;
	}

	/**
	 * Creates the folder on demand; if mkdirs fails it logs the path and returns null.
	 */
	public static File getRecycleBinDir() {
		String pathName = AppConfig.getInstance().getStringValue("recyclingBinPath", decode(""));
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
	public FlaggedEntry moveToRecycleBin(String user, String origin, File fileToDelete, boolean directDelete) {
		return this.recycleInternal(user, origin, fileToDelete, directDelete);
	}

	public ArtifactSortingOrder parseSortingOrder(String str) {
		if (str == null) {
			// A null argument is replaced by decoded default text before matching.
			str = decode("");
		}
		// Only the literal empty string gives NATURAL; text that matches nothing falls through to
		// DELETED_DESC.
		if (str.equals("")) {
			return ArtifactSortingOrder.NATURAL;
		}
		if (str.equals(decode(""))) {
			return ArtifactSortingOrder.DELETED_DESC;
		}
		if (str.equals(decode(""))) {
			return ArtifactSortingOrder.SIZE_ASC;
		}
		if (str.equals(decode(""))) {
			return ArtifactSortingOrder.SIZE_DESC;
		}
		if (str.equals(decode(""))) {
			return ArtifactSortingOrder.NAME_ASC;
		}
		if (str.equals(decode(""))) {
			return ArtifactSortingOrder.PATH_DESC;
		}
		return ArtifactSortingOrder.DELETED_DESC;
	}

	public long getMaxSize() {
		String strSize = AppConfig.getInstance().getStringValue("recycleBinMaxSize", decode(""));
		long size = FileUtil2.parseSize(strSize);
		// A result of -1 from parseSize falls back to 2147483648 bytes.
		if (size == -1) {
			size = 2147483648L;
		}
		return size;
	}

	/**
	 * Collects size summaries of the recycled items per user home and per origin
	 */
	public void collectSummaries(List<RbSummaryBean> byUsers, List<RbSummaryBean> byOrigins) {
		// Home items are grouped by the user who deleted them and all other items by mounting
		// point, with each group's file sizes added together. For example, two home items from one
		// user of 100 and 50 bytes become one summary of 150. The results are appended to the
		// caller's lists, which are not cleared first.
		List<RbArtifact> fileList = listAll(null);
		Map<String, RbSummaryBean> userTable = new HashMap<String, RbSummaryBean>();
		Map<String, RbSummaryBean> originTable = new HashMap<String, RbSummaryBean>();

		Iterator<RbArtifact> it = fileList.iterator();
		while (it.hasNext()) {
			RbArtifact item = it.next();
			if (item.getMountingPoint().equals("SYNAMAN_USER_HOME")) {
				String userName = item.getDeletedBy();
				RbSummaryBean HomeSum = userTable.get(userName);

				// Calculating the size of the user's home in the recycle bin
				if (HomeSum == null) {
					HomeSum = new UserHomeSummary(userName, item.getFileSize());
					userTable.put(userName, HomeSum);
				} else {
					HomeSum.addSize(item.getFileSize());
				}
			} else {
				String origin = item.getMountingPoint();
				RbSummaryBean homeSum = originTable.get(origin);

				// Calculating the size of the origin in the recycle bin
				if (homeSum == null) {
					homeSum = new VirtualFolderSummary(origin, item.getFileSize());
					originTable.put(origin, homeSum);
				} else {
					homeSum.addSize(item.getFileSize());
				}
			}
		}
		byUsers.addAll(userTable.values());
		byOrigins.addAll(originTable.values());
		// Both lists are sorted largest first, following RbSummaryBean.compareTo.
		Collections.sort(byUsers);
		Collections.sort(byOrigins);
	}

	/**
	 * Searching by name in the order requested in sort mode
	 */
	public List<RbArtifact> listByName(ArtifactSortingOrder mode, String name) {
		List<RbArtifact> list = new ArrayList<RbArtifact>();

		Iterator<RbArtifact> it = items.values().iterator();
		while (it.hasNext()) {
			RbArtifact item = it.next();
			File file = new File(item.getFullPath());
			// Folders match on their stored folder name and files on the last path component, both
			// exact and case-sensitive.
			if (item.isFolder()) {
				if (item.getFolderName() != null && item.getFolderName().equals(name)) {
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
	private RbArtifact archiveItem(String user, String origin, File originalFile) {
		// Trim the trailing character
		if (origin.endsWith(decode(""))) {
			// One trailing character is trimmed here too, so the stored origin has the same form
			// canRestore checked.
			origin = origin.substring(0, origin.length() - 1);
		}

		File zip = originalFile;
		String nameWithinZip = originalFile.getName();
		boolean isTempCopy = false;

		if (originalFile.isDirectory() == true) {
			// The temporary zip gets a name from System.nanoTime plus a decoded suffix and is
			// placed in the original's parent folder.
			String tmpFile = new StringBuilder(String.valueOf(System.nanoTime())).append(decode("")).toString();
			String fullTargetPath = new StringBuilder(originalFile.getParentFile().getAbsolutePath()).append(File.separator).append(tmpFile).toString();
			try {
				ArchiveUtil.zipDirectory(originalFile.getAbsolutePath(), fullTargetPath, null, null);
			} catch (Throwable e) {
				LoggingFW.log(40000, LOG_TAG, decode("") + e.getClass().getName() + decode("")
						+ e.getMessage());
				return null;
			}
			zip = new File(fullTargetPath);
			isTempCopy = true;
		}

		// Creating record
		RbArtifact item = new RbArtifact(zip, user, origin, isTempCopy, nameWithinZip);
		RecycleResult result = item.moveToRecyclingBin(false);
		if (isTempCopy) { // remove the temporary zip
			// Only the temporary zip is deleted here, whatever the result; for a plain file, zip
			// is the original and is left alone.
			zip.delete();
		}
		if (result.getStatus() == RecycleResult.STATUS_OK) {
			// Everything looks good, cache the entry
			this.items.put(item.getKeyValue(), item);
			return item;
		}

		LoggingFW.log(40000, LOG_TAG, decode("") + zip.getAbsolutePath() + decode("")
				+ result.getMessage());

		return null;
	}

	public RbArtifact getArtifact(String key) {
		return items.get(key);
	}

	public void deleteArtifact(RbArtifact item) {
		// When the delete fails, the entry stays in the map and is still listed.
		if (item.permanentlyDelete()) {
			items.remove(item.getKeyValue());
		} else {
			LoggingFW.log(40000, LOG_TAG, decode("") + item.getRecycledFilePath());
		}
	}
}
