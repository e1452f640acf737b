package com.velronia.transfer;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.client2.FileResolver;

import java.io.File;

/**
 * Maintains a list of file objects for all download/upload sessions. File
 * upload objects are created once the first packet arrives and are purged out
 * once the timeout period expires. During that time, they are kept on the list
 * and retrieved for subsequent packets from the same session.
 *
 */
public class FileCache {
	CacheEntry[] downloads;
	CacheEntry[] uploads;

	private final String downloadLock = new String(unnamed.D.k(""));
	private final String uploadLock = new String(unnamed.D.k(""));
	private boolean enabled;
	private static final String emptyString = "";



	private int addDownload(CacheEntry ce) {
		if (!enabled) {
			return -2;
		}
		synchronized (downloadLock) {
			for (int i = 0; i < downloads.length; i++) {
				if (downloads[i] == null) {
					downloads[i] = ce;
					if (LoggingFW.isEnabled("")) {
				    	LoggingFW.log(10000, "", unnamed.D.k("") + i + unnamed.D.k(""));
					}
					return i;
				}
			}
		}
		return -2;
	}

	int addUpload(CacheEntry ce) {
		if (!enabled) {
			return -2;
		}
		synchronized (uploadLock ) {
			for (int i = 0; i < uploads.length; i++) {
				if (uploads[i] == null) {
					if (LoggingFW.isEnabled("")) {
				    	LoggingFW.log(10000, "", unnamed.D.k("") + i + unnamed.D.k(""));
					}
					uploads[i] = ce;
					return i;
				}
			}
		}
		return -2;
	}


	public CacheEntry getDownload(short mId) {
		if (mId < 0) {
			return null;
		}
		CacheEntry ce = downloads[mId];
		if (ce != null) {
			ce.position = System.currentTimeMillis();
		}
		return ce;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public CacheEntry getUpload(short mId) {
		if (mId < 0) {
			return null;
		}
		CacheEntry ce = uploads[mId];
		if (ce != null) {
			ce.position = System.currentTimeMillis();
		}
		return ce;
	}

	/**
	 * Add the given entry to the download cache, creating its target file.
	 *
	 * @param a
	 *            Cache entry describing the file
	 * @returns An identifier to reference the download session, -2 if no slot
	 *          is available and -3 if no file could be created.
	 */
	public int storeDownload(CacheEntry a) {
        File f;
		if (a.key == null || a.name == null) {
			f = createFile(a.index, a.stamp, a.path);
		} else {
			f = buildFile(a.key, a.name, a.path);
		}

		if (f == null) {
			if (LoggingFW.isEnabled("")) {
				if (a.key == null || a.name == null) {
					LoggingFW.log(10000, "",
							unnamed.D.k("") + a.index + unnamed.D.k("") + a.stamp);
				} else {
					LoggingFW.log(10000, "",
							unnamed.D.k("") + a.key + unnamed.D.k("") + a.path);
				}

			}
			return -3;
		}

		if (f.exists()) {
			LoggingFW.log(20000, this, unnamed.D.k("") + f.getAbsolutePath());
			f.delete();
		}

		int i = evictExpired(true);
		if (i > 0) {
			LoggingFW.log(20000, this, i + unnamed.D.k(""));
		}

		int j = addDownload(a);
		LoggingFW.log(20000, this, unnamed.D.k("") + f.getName() + unnamed.D.k("") + j);
		return j;
	}

	/**
	 * Add the given entry to the upload cache and open its file.
	 * 
	 * @param a
	 *            Cache entry describing the file
	 * @returns An identifier to reference the upload session, -2 if no slot
	 *          is available and -3 if no file could be resolved.
	 */
	public int storeUpload(CacheEntry a) {

		File f = resolveFile(a.key, a.name, a.path);
		if (f == null) {
			LoggingFW.log(30000, this, unnamed.D.k("") + a.key + unnamed.D.k("") + a.path);
			return -3;
		}
		if (!f.exists()) {
			LoggingFW.log(40000, this, unnamed.D.k("") + a.path);
		}

		int i = evictExpired(false);
		if (i > 0) {
			LoggingFW.log(20000, this, i + unnamed.D.k(""));
		}
		a.open(f);
		int j = addUpload(a);
		LoggingFW.log(20000, this, unnamed.D.k("") + f.getName() + unnamed.D.k("") + j);
		return j;
	}

	/**
	 * Marks the download entry as touched when a packet comes in.
	 */
	public void touchDownload(short m) {
		try {
			this.downloads[m].expires = System.currentTimeMillis();
		} catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
	}
	public void touchUpload(short m) {
		try {

			this.uploads[m].expires = System.currentTimeMillis();
		} catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
	}


	public String toString() {
		int u = 0;
		int d = 0;
		StringBuffer sb = new StringBuffer();
		for (CacheEntry c : downloads) {
			if (c != null) {
				d++;
			}
		}
		for (CacheEntry c : uploads) {
			if (c != null) {
				u++;
			}
		}
		sb.append(unnamed.D.k("")).append(d).append(unnamed.D.k("")).append(u);
		return sb.toString();
	}

	FileResolver locator;
	public void setLocator(FileResolver f) {
		locator = f;
	}


	public FileCache() {
		enabled = true;
		downloads = new CacheEntry[Short.MAX_VALUE];
		uploads = new CacheEntry[Short.MAX_VALUE];

	}

	/**
	 * Singleton instance.
	 */
	private static FileCache instance = null;

	public static FileCache getInstance() {
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}

	/**
 * Return a file given a unique name.
 *
 * @return
 */
public File resolveFile(String key, String name, String path) {
	if (locator != null) {
		return locator.locateFile(key, name, path);
	}

	if (key.equals(unnamed.D.k(""))) {
		return null;
	}

	String tempDir = System.getProperty(unnamed.D.k(""), unnamed.D.k(""));
	return new File(unnamed.D.k(""), tempDir);
}

	public File createFile(int a, long b, String c) {
		if (locator == null) {
			File ff = new File(TempFileManager.getInstance().getTempDir(), unnamed.D.k("")
					+ a + "" + b + unnamed.D.k(""));
			System.setProperty(unnamed.D.k(""), ff.getAbsolutePath());
			ff.deleteOnExit();
			return ff;
		}

		File f = locator.findFileById(a, b, c);
		if (f != null && f.getParentFile() != null
				&& !f.getParentFile().exists()) {
			LoggingFW.log(20000, this, unnamed.D.k("")
					+ f.getAbsolutePath());
			f.getParentFile().mkdirs();
		}

		return f;
	}

	public File buildFile(String a, String b, String c) {
		if (locator == null) {
			File ff = new File(TempFileManager.getInstance().getTempDir(), unnamed.D.k("")
					+ a + "" + b + unnamed.D.k(""));
			if (!FileResolver.isWithin(new File(TempFileManager.getInstance().getTempDir()), ff)) {
				return null;
			}
			System.setProperty(unnamed.D.k(""), ff.getAbsolutePath());
			ff.deleteOnExit();
			return ff;
		}

		File f = locator.findFile(a, b, c);
		if (f != null && f.getParentFile() != null
				&& !f.getParentFile().exists()) {
			LoggingFW.log(20000, this, unnamed.D.k("")
					+ f.getAbsolutePath());
			f.getParentFile().mkdirs();
		}

		return f;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Marks items that have not been accessed in the last hour as expired and
	 * removes items whose expiry mark is older than the configured number of
	 * minutes (30 by default).
	 */
	protected int evictExpired(boolean mode) {
		int evicts = 0;
		CacheEntry[] temp = mode ? downloads : uploads;
		// Allow up to 30 minutes of inactivity
		int mins = FileUtil2.parseIntOrDefault(System.getProperty(
				unnamed.D.k(""), unnamed.D.k("")), 30);
		long ttl = System.currentTimeMillis() - 60000L * mins;
		for (int i = 0; i < temp.length; i++) {
			// Allow up to 1 hour additional time to live.
			if (temp[i] != null
					&& temp[i].position < (System.currentTimeMillis() - 3600 * 1000)) {
				temp[i].expires = System.currentTimeMillis();
				LoggingFW.log(10000, "",
						unnamed.D.k("") + temp[i].path);
			}
			if (temp[i] != null && temp[i].expires > 0) {
				if (temp[i].expires < ttl) {
					evicts++;
					temp[i] = null;

				}
			}
		}
		return evicts;
	}
}
