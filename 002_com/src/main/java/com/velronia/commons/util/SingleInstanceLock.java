package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import unnamed.StringDecoder;

/**
 * This class is used to control whether multiple instances are allowed to be run at the same time or not. 
 * It opens a file channel in read-write mode and tries to lock it.
 * 
 * @see FileChannel#tryLock()
 */

public class SingleInstanceLock {

	private FileLock lock = null;
	private final static String GAP = "";
	private String lastError;
	private FileChannel channel = null;
	

	/**
	 * Unlocks the file. It should have already been locked by tryAcquire(), prior to using this method.
	 */
	public void unlock() {
		try {
			if (lock != null) lock.release();
			if (channel != null) channel.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			lastError = e.getMessage();
		}
		lock = null;
		channel=null;
	}

	/**
	 * Opens a read-write channel on the file and tries to lock it.
	 * Returns true only if the lock was obtained. The lock is held until {@link #unlock()} is called.
	 * 
	 * @throws VelroniaException if a lock or channel is already held by this object
	 */
	public boolean tryAcquire(Path path) throws VelroniaException {
		
		if (lock != null || channel != null)
			throw new VelroniaException(StringDecoder.decode(""));
		
		try {

			if (Platform.isOsCheckZero()) {
				channel = FileChannel.open(path , StandardOpenOption.READ, StandardOpenOption.WRITE);
			} else 
				channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			
			lock = channel.tryLock();
			
			if (lock != null)
				return true;
			else 
				return false;
		} catch (Exception e) {
			if (channel != null) {
				try {channel.close(); } catch (IOException e1) {}
				channel=null;
			}
			LoggingFW.log(10000, "", StringDecoder.decode("") + path.toFile().getAbsolutePath() + StringDecoder.decode("")
					+ e.getMessage());
			lastError = e.getMessage();
			return false;
		} 
	}

	/**
	 * Return true only if lock is available.
	 * 
	 */
	public boolean isLockAvailable(Path path) {
		try {
			boolean ret = tryAcquire(path);
			unlock();
			return ret;
		} catch (VelroniaException e) {
			return false; // We know it is already acquired
		}
	}

	public static void main(String[] args) {
		SingleInstanceLock test = new SingleInstanceLock();
		File fi = new File(StringDecoder.decode(""));
		try {
			boolean flag = test.tryAcquire(fi.toPath());
			if (!flag) {
				System.out.println(StringDecoder.decode(""));

			} else {
				System.out.println(StringDecoder.decode(""));
			}
			try {Thread.sleep(4000);} catch (InterruptedException e) {e.printStackTrace();}
			FileUtils.deleteFile(StringDecoder.decode(""), "");
			if (flag) {
				test.unlock();
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		FileUtils.deleteFile(StringDecoder.decode(""), "");

	}

	/**
	 * Once tryAcquire is called, the backing channel can be obtained
	 */
	public FileChannel getChannel() {
		return channel;
	}

	/**
	 * Return true only if lock is available.
	 * 
	 */
	public boolean isFileLockAvailable(File fi) {
		if (fi == null) return true;
		return isLockAvailable(fi.toPath());
	}

	public String getLastError() {
		return lastError;
	}
}
