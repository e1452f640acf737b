/*
 * Takes an exclusive lock on an existing file through a read-write FileChannel, and keeps the
 * channel and the lock in fields until unlock() releases them. An instance holds one lock at a
 * time, so each tryLock(Path) needs an unlock() before the next call. checkLock and tryLock(File)
 * do both steps at once and only report whether the lock was free.
 */
package com.velronia.util;

import com.velronia.core.exceptions.ProcessingException;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileLocker {

	private FileLock lock;

	private FileChannel channel = null;
	private static final String EMPTY = "";

	private String lastError;

	public static void main(String[] args) {
		FileLocker fl = new FileLocker();
		File f = new File(StringDecoder.decode(""));
		try {
			boolean obtained = fl.tryLock(f.toPath());
			if (!obtained) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			FileUtils.prompt(StringDecoder.decode(""), EMPTY);

			if (obtained) {
				fl.unlock();
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (ProcessingException e) {
			e.printStackTrace();
		}

		FileUtils.prompt(StringDecoder.decode(""), EMPTY);

	}

	/**
	 * Tries to obtain a lock on mainFile and releases it again. Returns true if the lock could be obtained, which means nobody else holds it. Otherwise, we
	 * return false.
	 * 
	 * @param mainFile
	 * @return
	 */
	public boolean checkLock(Path mainFile) {
		try {
			boolean obtained = tryLock(mainFile);
			// Runs even when no lock was obtained, because a refused tryLock leaves the channel
			// open.
			unlock();
			return obtained;
		} catch (ProcessingException e) {
			return false;
		}
	}

	public boolean tryLock(File file) {
		if (file == null) {
			// A null file counts as free, and no lock is attempted.
			return true;
		}
		return checkLock(file.toPath());

	}

	public boolean tryLock(Path path) throws ProcessingException {
		// A second open would overwrite the fields and leave the first lock unreleased.
		if (lock != null || channel != null) {
			throw new ProcessingException(StringDecoder.decode(""));
		}

		try {

			if (OperatingSystem.isWindows()) {
				channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			} else {
				channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}

			// Null means another process holds the lock, and the channel stays open for unlock()
			// to close.
			lock = channel.tryLock();
			if (lock == null)
				return false;
			else
				return true;
		} catch (Exception e) {

			// A missing file fails here because no CREATE option is given; the channel is closed
			// since no lock was taken on it.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
				}

				channel = null;
			}
			Logger2.log(10000, EMPTY, StringDecoder.decode("") + path.toFile().getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
			lastError = e.getMessage();
		}
		return false;
	}

	public FileLocker() {
		this.lock = null;
	}

	public FileChannel getChannel() {
		return channel;
	}

	public void unlock() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (channel != null) {
				channel.close();
			}

		} catch (IOException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			lastError = e.getMessage();
		}

		// The fields are cleared even when release or close failed, so the instance can lock
		// again.
		lock = null;
		channel = null;

	}

	public String getLastError() {
		return this.lastError;
	}

}
