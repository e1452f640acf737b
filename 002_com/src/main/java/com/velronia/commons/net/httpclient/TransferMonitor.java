/*
 * Keeps one byte count for the whole process, shared by every stream that reports to it; both
 * update methods lock on the class.
 */
package com.velronia.commons.net.httpclient;

/**
 * Counts the bytes read through a {@link ProgressInputStream}.
 */
class TransferMonitor {

	private static long bytesRead;

	static synchronized void update(byte[] data, int offset, int count) {
		bytesRead += count;
	}

	static synchronized void update(int b) {
		bytesRead++;
	}
}
