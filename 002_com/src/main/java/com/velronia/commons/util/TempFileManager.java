package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * TempFileManager is used to generate files and folders in the temp folder. Files whose names carry the
 * configured prefix but not the current session's prefix can be cleaned up in the background.
 */

public class TempFileManager {

    private static final String EMPTY = "";
	/** Prefix used to scan the files */
	private String prefix = "";
	private String suffix = null;
	private static TempFileManager instance = null;
    private int sessionId;

	private TempFileManager() {}

	public static TempFileManager getInstance () {
		if (instance == null) {
			instance = new TempFileManager ();
		}
		return instance;
	}

	/**
	 * Creates the temp folder if it is missing and sets the prefix and session id. A random session id is used
	 * when the given one is not positive.
	 */
	public void configure(final String prefix, int sessionId) {
		File f = new File(getTempDir());
		if (!f.exists()) {
			if ( !f.mkdirs()) {
				System.out.println(StringDecoder.decode("") + f);
			}
		}
		this.prefix = prefix;
		if (sessionId > 0) {
			this.sessionId = sessionId;
		}
		else {
			this.sessionId = FileUtils.randomInt(1000000, 9999999);
		}
	}

    /**
     * Retrieve the unique session Id maintained
     */
    public int getSessionId() {
        return sessionId;
    }

	/** Returns the suffix used to derive names of the temporary files */
	public String getSuffix() { return suffix; }

	/** Sets the suffix used to return names of the temporary files */
	public void setSuffix(String suffix) { this.suffix = suffix; }

	private String getFilePrefix() {
		return prefix + EMPTY + sessionId + EMPTY;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getTempDir() {
		return System.getProperty(StringDecoder.decode(""));
	}

	/**
	 * Returns an empty temp file
	 */
	public File newTempFileDefault() {
		return newTempFile(null, true);
	}

	/**
	 * Returns an empty file with the file name prefixed with the specified prefix and suffixed with a unique string. The
	 * file is deleted when the JVM exits.
	 */
	public File newTempFile(final String namePrefix) {
		return newTempFile(namePrefix, true);
	}

	/**
	 * Returns an empty file with the file name prefixed with the specified prefix and suffixed with a unique string.
	 * 
	 * @param   bDeleteOnExit  pass true if you want this file deleted when the JVM exits
	 */
	public File newTempFile(final String namePrefix, boolean bDeleteOnExit) {
		return createTempFile(namePrefix, bDeleteOnExit, suffix);
	}

    /**
     * Returns a file in the temp folder whose name is built from the session prefix, a random string and the
     * current time. The file itself is not created.
     */
    public File createUniqueFile () {
        return new File(getTempDir(), getFilePrefix()
            + FileUtils.randomString(5)
            + EMPTY + System.currentTimeMillis() + StringDecoder.decode(""));
    }

    /**
     * Returns a File with a random name. If a dir is passed, then the file is placed in that dir.
     * If a file is passed, then a sibling file is placed in that file's parent dir
     */
	public File newFileIn(File dirOrFile) {
		String fileName = FileUtils.randomString(8);
		if(dirOrFile.isFile()){
			return new File(dirOrFile.getParentFile(), fileName + StringDecoder.decode("") );
		}
		else{
			return new File(dirOrFile, fileName + StringDecoder.decode("") );
		}		
	}
	
	/**
	 * Returns a file with the file name prefixed with the FileManager's prefix and suffixed with the passed file
	 * name. The resulting file is placed in the temp folder.
	 * 
	 * @param   optName  name appended to the prefix
	 * @param   bDeleteOnExit  pass true if you want this file deleted when the JVM exits
	 */
	public File newFileNamed(String optName, boolean bDeleteOnExit) {
		File tempFile = new File(getTempDir(), getFilePrefix() + optName);
		if (bDeleteOnExit) {
			tempFile.deleteOnExit();
		}
		return tempFile;
	}

	public File createTempFile(String namePrefix, boolean bDeleteOnExit, String suffix) {
		File tempFile = null;
		try {
			if (namePrefix == null) {
				tempFile = File.createTempFile(getFilePrefix(), suffix);
			} else {
				tempFile = File.createTempFile(getFilePrefix() + namePrefix, suffix);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder
																.decode("") + System.getProperty(StringDecoder.decode("")));
			return null;
		}

		LoggingFW.log(10000, EMPTY, tempFile.getAbsolutePath());
		if (bDeleteOnExit) {
			tempFile.deleteOnExit();
		}
		return tempFile;
	}

	public File createTempDir() {
		File tempDir = new File(getTempDir(), FileUtils.randomString(5) + EMPTY + System.currentTimeMillis());
		tempDir.mkdirs();
		return tempDir;
	}
	
	/**
	 * Deletes files older than the specified milli seconds
	 */
	public void cleanupInBackground(final long age) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				deleteOlderThan(age);
			}
		};
		new Thread(r).start();
	}

	/** Deletes files of other sessions in the temp folder that are older than the given age */
	private void deleteOlderThan(final long age) {
		long ini = System.currentTimeMillis();
		File tempDir = new File(getTempDir());
		File[] files = tempDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File f, String s) {
				if (s == null) {
					return false;
				}
				if (s.startsWith(prefix) && s.startsWith(getFilePrefix()) == false) {
					return true;
				}
				return false;
			}
		});
		if (files == null) {
			return;
		}
		int countDeleted = 0;
		int countSkipped = 0;
		long currentTime = System.currentTimeMillis();
		long agedTime = currentTime - age;
		for (int i = 0; i < files.length; i++) {
			if (files[i].lastModified() < agedTime) {
				if (files[i].delete()) {
					countDeleted++;
				} else {
					countSkipped++;
				}
			}
		}
		long finl = System.currentTimeMillis();
		long timetaken = (finl - ini);
		LoggingFW.log(10000, this, StringDecoder.decode("") + tempDir.getAbsolutePath() + StringDecoder.decode("") + FileUtils
															.formatDuration(timetaken) + StringDecoder.decode("") + countDeleted + StringDecoder.decode("") + countSkipped);
	}
	
	public long getFreeSpace2() {
		File f = new File(getTempDir());
		return f.getFreeSpace();
	}
	public long getTotalSpace2() {
		File f = new File(getTempDir());
		return f.getTotalSpace();
	}
}
