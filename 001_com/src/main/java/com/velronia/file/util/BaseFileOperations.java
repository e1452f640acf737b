/*
 * Finds the topmost ancestor of a file by walking its parent links, and runs an external command
 * on a file, logging how it ended; neither method keeps state between calls.
 */
package com.velronia.file.util;

import com.velronia.common.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.logging.Logger2;

import java.io.File;

/**
 * Contains file operations shared by the file operation implementations.
 */
public class BaseFileOperations {

	/**
	 * Returns the root of the given file
	 */
	public File getRootFile(File file) {
		// Starts the depth count at 1. For a relative path such as a/b/c the result is a, since a
		// has no parent, and a file with 512 or more ancestors gives null.
		return findRoot(file, 1);
	}

	public void applyAccessCommand(File fileToSync) {
		// Returns at once on Unix. Elsewhere it builds a three-part command whose last argument is
		// the absolute path.
		if ( Platform.isUnix() ) {
			return;
		}
		String[] args = new String[3];
		args[0] = unnamed.D.k("");
		args[1] = unnamed.D.k("");
		args[2] = fileToSync.getAbsolutePath();
		ProcessRunner runner = new ProcessRunner();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		// Exit code 0 is logged at level 20000 with the path; any other code is logged at 30000
		// with both captured streams.
		int runCapture = runner.runCapture(args, stdout, stderr, 10000);
		if ( runCapture == 0 ) {
			Logger2.log(20000, this, new StringBuilder(unnamed.D.k(""))
				.append(fileToSync.getAbsolutePath())
				.toString());
		} else {
			Logger2.log(30000, this, new StringBuilder(unnamed.D.k(""))
				.append(fileToSync.getAbsolutePath())
				.append(unnamed.D.k(""))
				.append(stdout.toString())
				.append(unnamed.D.k(""))
				.append(stderr.toString())
				.toString());
		}
	}

	// Walks up the parent chain, giving up after 512 levels
	private File findRoot(File file, int index) {
		// Index k stands for the (k-1)th ancestor, so 513 is the first rejected call.
		if ( index > 512 ) {
			Logger2.log(40000, this, new StringBuilder(unnamed.D.k(""))
				.append(file.getAbsolutePath())
				.append(unnamed.D.k(""))
				.toString());
			return null;
		}
		File parent = file.getParentFile();
		if ( parent == null ) {
			return file;
		}
		return findRoot(parent, index + 1);
	}

}
