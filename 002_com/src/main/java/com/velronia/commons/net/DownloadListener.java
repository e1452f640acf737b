package com.velronia.commons.net;

/**
 * Listener to receive events regarding file downloads.
 */
public interface DownloadListener {
	/**
	 * @param numberOfBytesRead
	 * @param numberOfBytesTotal
	 * @param percentComplete
	 * @return true if the download process should continue; false otherwise.
	 */
	boolean downloadStatusUpdate(long numberOfBytesRead, long numberOfBytesTotal, int percentComplete);
}
