/*
 * Keeps download progress in one shared instance for a client to poll. In single mode, addProgress
 * overwrites one file's name, byte count and total. In multiple mode, it keeps one
 * DownloadFileHolder per file name in holders, and downloadCompleted removes that entry. Counters
 * for files started, finished and failed sit next to an error message and a job-finished flag.
 * enableMultipleDownloads should be set before resetCounters, because the reset path depends on
 * the mode.
 */
package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class DownloadProgressManager {
	// Single file related variables.
	private String fileName;
	private int soFar;
	private int total;
	private String lastErrorMessage;
	private int errorCount;
	/**
	 * The comparison is against fileName, which only single mode updates.
	 */
	private int downloadCount; // incremented whenever progress is reported for a new file name
	private int finishCount;
	private boolean jobFinished;

	// These variables come to action if we are downloading multiple files.
	private boolean multipleDownloads;
	/**
	 * Keyed by file name; entries exist only while a file is in progress in multiple mode.
	 */
	private Hashtable<String, DownloadFileHolder> holders;

	/**
	 * Created lazily by getInstance without locking.
	 */
	private static DownloadProgressManager instance = null;

	/** This is a signal for client to say "I am done" */
	public void markTheJobFinished() {
		jobFinished = true;
	}

	/** Returns the list of file names we are currently downloading. It's driven by holders object. */
	public List<String> getCurrentFileNames() {
		// In single mode this returns null rather than a list.
		if (multipleDownloads) {
			Enumeration<String> list = holders.keys();
			List<String> fileNames = new ArrayList<String>(holders.size());
			while (list.hasMoreElements()) {
				fileNames.add(list.nextElement());
			}
			return fileNames;
		}
		return null;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	class DownloadFileHolder {
		String name;
		int bytesDone;
		int size;
	}

	public void addProgress(String fileName2, int soFar, int total) {
		if (!fileName2.equals(this.fileName)) {
			this.downloadCount++;
		}
		if (multipleDownloads) {
			DownloadFileHolder fh = holders.get(fileName2);
			// The size is captured only when a file is first seen; later totals for the same name
			// are ignored.
			if (fh == null) {
				fh = new DownloadFileHolder();
				fh.name = fileName2;
				fh.size = total;
				holders.put(fileName2, fh);
			}
			fh.bytesDone = soFar;
		} else {
			this.fileName = fileName2;
			this.soFar = soFar;
			this.total = total;
		}
	}

	public static DownloadProgressManager getInstance() {
		if (instance == null) {
			instance = new DownloadProgressManager();
		}
		return instance;
	}

	public int getSoFar() {
		return soFar;
	}

	public synchronized void setLastErrorMessage(String msg) {
		lastErrorMessage = msg;
	}

	public int getFinishCount() {
		return finishCount;
	}

	/**
	 * In single mode, setting soFar to total makes getPercentDone report 100 when total is
	 * positive. finishCount is never cleared by resetCounters.
	 */
	public void downloadCompleted(String fileName2) {
		DownloadFileHolder fh = holders.get(fileName2);
		if (fh != null) {
			holders.remove(fileName2);
		}
		if (!multipleDownloads) {
			this.soFar = this.total;
		}
		finishCount++;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public boolean isJobFinished() {
		return jobFinished;
	}

	/**
	 * Multiple mode only swaps in an empty table and keeps every counter. Single mode resets the
	 * counters but leaves holders and finishCount untouched.
	 */
	public void resetCounters() {
		if (multipleDownloads) {
			holders = new Hashtable<String, DownloadProgressManager.DownloadFileHolder>(5);
		} else {
			this.jobFinished = false;
			this.fileName = "";
			this.soFar = -1;
			this.total = -1;
			this.downloadCount = 0;
			this.errorCount = 0;
		}
	}

	public String getPercentDoneStr(String fileName2) {
		float pct = getPercentDone(fileName2);
		// Both -1 (untracked file) and 0 (no data yet) give an empty string.
		if (pct <= 0.0f)
			return "";
		// Always one decimal in the default locale, e.g. 25 gives "25.0" before the decoded
		// suffix.
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
		return "" + numberFormat.format(pct) + StringDecoder.decode("");
	}

	/** Returns -1 if the file is not tracked in multiple-download mode, 0 if no total is known yet. */
	public float getPercentDone(String fileName2) {
		if (this.multipleDownloads) {
			DownloadFileHolder fh = this.holders.get(fileName2);
			if (fh == null) {
				return -1;
			}
			// Example: 512 of 2048 bytes gives 512/2048*100 = 25.0.
			return (float) fh.bytesDone / fh.size * 100;
		} else {
			if (soFar > 0 && total > 0) {
				return ((float) soFar / (float) total) * 100;
			}
		}
		return 0;
	}

	private DownloadProgressManager() {
		// Created before resetCounters so that downloadCompleted, which reads holders in every
		// mode, has a table even in single mode.
		holders = new Hashtable<String, DownloadProgressManager.DownloadFileHolder>(5);
		resetCounters();
	}

	public int getdownloadCount() {
		return downloadCount;
	}

	public synchronized void incrementErrorCount() {
		errorCount++;
	}

	public void enableMultipleDownloads(boolean enable) {
		this.multipleDownloads = enable;
	}

	public int getTotal() {
		return total;
	}

	public String getFileName() {
		return fileName;
	}
}
