/*
 * Keeps a list of labelled root folders and a table of FolderStats per root, filled by scanning
 * each root with FileUtil.directoryStatsWithSubdirs. Roots are registered with addRoot and
 * addressed by their position in insertion order. refreshAll scans every root on a new thread and
 * stores each result keyed by the root folder. File-based lookups go through findEntry, which maps
 * any path under a root to that root's stats, while the index-based list methods read a root's
 * stats directly and need its scan to have finished first.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class FolderIndex {

	//
	// inner classes
	//

	static class RootEntry {
		String label;
		File folder;

		RootEntry(String label, File folder) {
			this.label = label;
			this.folder = folder;
		}
	}

	List<RootEntry> roots;
	/**
	 * Hashtable synchronizes each put and get, so the refresh thread can write while callers read;
	 * a root has no entry until its first scan completes.
	 */
	Hashtable<File, FolderStats> indexes = new Hashtable<File, FolderStats>();

	protected void indexDirectory(File dir) {
		// Replaces any earlier stats for dir, so a refresh overwrites the old result rather than
		// merging with it.
		FolderStats stats = FileUtil.directoryStatsWithSubdirs(dir, null, true);
		indexes.put(dir, stats);
	}

	public int getFileCount(File dir) {
		FolderStats ds;
		// A dir outside every root has no stats and yields 0.
		if ((ds = findEntry(dir)) == null)
			return 0;
		return ds.dirCount;
	}

	public File getFolder(int rootIndex) {
		RootEntry root = roots.get(rootIndex);
		return root.folder;
	}


	// Re-indexes all roots on a background thread
	public void refreshAll() {
		// Roots are scanned one after another on a single thread, and refreshAll returns at once,
		// so callers are not told when indexing is done.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (RootEntry root : roots) {
					indexDirectory(root.folder);
				}
			}
		};
		new Thread(r).start();
	}

	public List<String> listFileNames(int rootIndex) {
		RootEntry rootEntry = roots.get(rootIndex);
		// The root must already have been indexed, because listNames reads the children of the
		// stored stats.
		return listNames(indexes.get(rootEntry.folder));
	}

	public FolderIndex() {
		roots = new ArrayList<RootEntry>();
	}

	public String getSummary(File dir) {
		FolderStats ds;
		if ((ds = findEntry(dir)) == null)
			return StringDecoder.decode("");
		return FileUtil2.formatSize(ds.getTotalSize());
	}

	public int getTotalSize(File dir) {
		FolderStats ds;
		if ((ds = findEntry(dir)) == null)
			return 0;
		return ds.fileCount;
	}

	private List<String> listNames(FolderStats ds) {
		List<String> list = new ArrayList<String>();
		for (File f : ds.children.keySet()) {
			list.add(f.getName());
		}
		// Sorting by natural String order makes the result independent of the hash order of the
		// children map.
		Collections.sort(list);
		return list;
	}

	public List<String[]> listEntries(int rootIndex, String sort) {
		RootEntry rootEntry = roots.get(rootIndex);
		FolderStats ds = indexes.get(rootEntry.folder);
		List<String[]> list = new ArrayList<String[]>();
		if (ds.children == null)
			return list;
		for (File f : ds.children.keySet()) {
			FolderStats childStats = ds.children.get(f);
			// Column 4 of each record must hold a decimal integer, since the comparator below
			// parses it with Long.parseLong.
			list.add(childStats.toRecord(f));
		}
		// Largest value in column 4 first
		Collections.sort(list, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				long sizeA = Long.parseLong(a[4]);
				long sizeB = Long.parseLong(b[4]);
				// Arguments are swapped to sort in descending order: sizes 10 and 300 give
				// compare(300, 10) > 0, so the 300 row comes first.
				return Long.compare(sizeB, sizeA);
			}
		});
		return list;
	}

	public String getLabel(int rootIndex) {
		RootEntry root;
		return (root = roots.get(rootIndex)).label;
	}


	/**
	 * @param childEntry
	 * @return the stats of the first root that is or contains the given entry, or null
	 */
	public FolderStats findEntry(File childEntry) {
		for (RootEntry rootEntry : roots) {
			// The test is a string prefix match on absolute paths, and the first matching root in
			// addRoot order wins; for example, /data/logs/a.txt under root /data returns the stats
			// of /data itself, not of a subfolder.
			if(rootEntry.folder.equals(childEntry) || childEntry.getAbsolutePath().startsWith(rootEntry.folder.getAbsolutePath())) return indexes.get(rootEntry.folder);
		}
		return null;
	}

	public int getRootCount() {
		return roots.size();
	}

	/**
	 * @param name
	 * @param dir
	 */
	public void addRoot(String name, File dir) {
		// Duplicates are not checked; each call adds a new entry at the next index.
		roots.add(new RootEntry(name, dir));
	}


}
