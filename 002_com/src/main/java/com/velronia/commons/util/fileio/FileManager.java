/*
 * Copies files for start-up code through one shared FileManager created when the class loads.
 * copyFile hands the work to Files.copy and turns any IOException into a logged error and a false
 * result, so callers never see the exception.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shared access to file operations that the start code needs before anything else is set up.
 */
public class FileManager {

	/**
	 * Created during class initialisation, so getInstance never returns null and needs no locking.
	 */
	private static final FileManager instance = new FileManager();

	public static FileManager getInstance() {
		return instance;
	}

	/**
	 * Copies a file; the target is first, as in {@link FileOperations}.
	 * @return true if the target was written
	 */
	public boolean copyFile(File target, File source) {
		try {
			// With no copy options, Files.copy throws FileAlreadyExistsException, an IOException,
			// when the target exists, so an existing target is left untouched and false is
			// returned.
			Files.copy(source.toPath(), target.toPath());
			return true;
		} catch (IOException e) {
			// Level 40000 is log4j's ERROR; only the exception's message is logged, without its
			// stack trace.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}
}
