/*
 * JUnit 3 test of BackupFileManager.processNewFile. An anonymous subclass points the base
 * directory at a fixed path and accepts only names ending in either of two suffixes. The test
 * writes a file there, then asserts that processing returns true and that the file still exists
 * afterwards.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

import junit.framework.TestCase;

public class FileCopyTest2 extends TestCase {

	public void testCopyFile() {
		
		BackupFileManager testInstance = new BackupFileManager() {
			@Override
			protected File getBaseDirectory() {
				// Each call builds a new File for the same path, so dest below and the manager
				// refer to the same directory.
				return new File(_SC.B(""));
			}

			@Override
			protected FilenameFilter getFileFilter() {
				return new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.endsWith(_SC.B("")))
							return true;
						if (name.endsWith(_SC.B("")))
							return true;

						return false;
					}
				};
			}

		};

		// Write the file into the base directory
		File dest = new File(testInstance.getBaseDirectory(), _SC.B(""));
		FileUtil2.writeFile(dest, _SC.B(""));

		// The new file should be processed and still exist.
		assertTrue(testInstance.processNewFile(_SC.B(""), true));
		assertTrue(dest.exists());
	}
		
	@Override
	protected void setUp() throws Exception {
		super.setUp();

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

	}

}
