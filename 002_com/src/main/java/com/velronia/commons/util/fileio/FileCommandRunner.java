/*
 * Finds the topmost ancestor of a file by walking its parents, and runs an external command
 * through ProcessRunner on a file's absolute path, logging whether it succeeded.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

public class FileCommandRunner {

	private File findAncestor( File f, int level ) {
		// Past 512 parent steps the walk gives up and returns null, so callers must handle null.
		if ( level > 512 ) {
			LoggingFW.log( 40000, this, unnamed.M.B("") + f.getAbsolutePath() + unnamed.M.B("") ); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		File parent = f.getParentFile();
		if ( parent == null ) {
			// A file without a parent ends the walk: /a/b/c reaches / at level 4, and the relative
			// x/y returns x.
			return f;
		} else {
			return findAncestor( parent, level+1 );
		}
	}

	public File findRootParent( File f ) {
		return findAncestor(f, 1);
	}

	public void deleteOnExit( File f ) {
		// Nothing runs when Platform.isOsCheckTwo is true. Otherwise the absolute path follows two
		// fixed arguments, 10000 is passed to runCapture as its limit, and a nonzero code logs
		// both outputs.
		if ( Platform.isOsCheckTwo() ) {
			return;
		}
		String []commands = new String[3];
		commands[0] = unnamed.M.B(""); //$NON-NLS-1$
		commands[1] = unnamed.M.B("");  //$NON-NLS-1$
		commands[2] = f.getAbsolutePath();
		ProcessRunner pr = new ProcessRunner();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		int rc = pr.runCapture(commands, stdout, stderr, 10000);
		if ( rc == 0 ) {
			LoggingFW.log( 20000, this, unnamed.M.B("") + f.getAbsolutePath() ); //$NON-NLS-1$
		} else {
			LoggingFW.log( 30000, this, unnamed.M.B("") + f.getAbsolutePath() + unnamed.M.B("") + stdout.toString() + unnamed.M.B("") + stderr.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
