/*
 * Tracks one transfer's byte counts and timing and derives percent, speed and estimated remaining
 * time from them.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil2;

import unnamed.StringDecoder;

/**
 * Progress statistics of a file transfer.
 */
public class TransferStats {
	private int id;
	private int status;
	private long size;
	private long bytesSent;
	private long baseOffset;
	private long total;
	private long bytesDone;
	private long resetTime;
	private long startTime;
	private String name;

	public TransferStats() {
		resetTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
		bytesSent = 0;
		bytesDone = 0;
	}

	public void addBytes(long a) {
		bytesSent += a;
		bytesDone += a;
	}

	public void setStatus(int a) {
		status = a;
	}

	public void setBaseOffset(long a) {
		baseOffset = a;
	}

	/**
	 * Starts a new item: sets id, name and size, and restarts bytesSent, baseOffset and the reset
	 * clock. bytesDone and startTime are kept, so getBytesDone and getElapsedTime span across
	 * resets, while getBytesSent and getTimeSinceReset restart.
	 */
	public void reset(int arg0, String arg1, long arg2) {
		id = arg0;
		name = arg1;
		size = arg2;

		resetTime = System.currentTimeMillis();
		bytesSent = 0;
		baseOffset = 0;
	}

	public int getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Millis from reset to present
	 */
	public long getTimeSinceReset() {
		return System.currentTimeMillis() - resetTime;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public void setTotal(long a) {
		total = a;
	}

	/**
	 * Computes projected total time minus elapsed time. For example, 10000 ms elapsed, total 1000
	 * and 250 bytes done since a base offset of 0 give 10000 * 1000 / 250 - 10000 = 30000 ms. If
	 * bytesDone equals baseOffset, the double division yields infinity, which the long cast turns
	 * into Long.MAX_VALUE.
	 */
	public long getEstimatedRemaining() {
		if (bytesDone == 0) {
			return 0;
		}
		long lElapsedTime = getElapsedTime();
		long ret = (long) (lElapsedTime * total * 1.0 / (bytesDone - baseOffset)) - lElapsedTime;
		return ret;
	}

	/**
	 * Truncates toward zero; for example, 250 of 1000 gives 25. It returns 0 while total is not
	 * positive.
	 */
	public int getPercent() {
		int iRetValue = 0;
		if (total > 0) {
			iRetValue = (int) (bytesDone * 100.00 / total);
		}
		return iRetValue;
	}

	public String getName() {
		return name;
	}
	public int getStatus() {
		return status;
	}
	public long getTotal() {
		return total;
	}

	/**
	 * Measures bytes per second since the base offset; for example, 5000 bytes over 2000 ms give
	 * 2500 before formatting.
	 */
	public String getSpeedText() {
		// bytes * 1000 / elapsed
		long lElapsedTime = getElapsedTime();
		double speed = ((bytesDone - baseOffset) * 1000.00) / lElapsedTime;
		return FileUtil2.formatSize((long) speed) + StringDecoder.decode("");
	}
}
