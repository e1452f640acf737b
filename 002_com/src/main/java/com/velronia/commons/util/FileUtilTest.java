/*
 * Runs FileUtil against the real file system under JUnit 3, covering ancestor lookup, recursive
 * copying checked by comparing recursive file counts, and filtered deletion checked against a tree
 * built in the test. The copy and delete tests create real directories and then remove them.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;

public class FileUtilTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testFindExistingAncestor() {
		File path = new File(unnamed.StringDecoder.decode(""));
		// An existing path is its own nearest existing ancestor, so findExistingAncestor returns
		// it on the first loop pass.
		assertEquals(path, FileUtil.findExistingAncestor(path));
		
		path = new File(unnamed.StringDecoder.decode(""));
		assertEquals(new File(unnamed.StringDecoder.decode("")),
				FileUtil.findExistingAncestor(path));

		path = new File(unnamed.StringDecoder.decode(""));
		// null is expected when getParentFile runs out of parents before any existing path is
		// found.
		assertEquals(null, FileUtil.findExistingAncestor(path));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCopyTree() {
		File source = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		File target = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		// copyTree adds one per regular file copied, so a positive result means at least one file
		// was copied.
		assertTrue(FileUtil.copyTree(source, target, new ArrayList<String> ()) > 0);

		// Check to see if they have the same number of files
		assertTrue(target.exists());
		// countFiles with includeSubdirs true walks both trees recursively, so equal counts show
		// every file reached the target.
		assertEquals(FileUtil.countFiles(source, true, null),  FileUtil.countFiles(target, true, null));

		// Removing the target means the next run's copyTree has to create it again with mkdirs.
		FileUtil.deleteRecursively(target);
	}

	/**
	 * Tests deleteFiltered by creating a bunch of files and directories and then recursively deleting them
	 * See if things can be deleted successfully
	 */
	public void testDeleteAll() {
		File root = new File (unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
		root.mkdirs();
		File f1 = new File (root, unnamed.StringDecoder.decode(""));
		File f2 = new File (root, unnamed.StringDecoder.decode(""));
		try {
			ArbitraryFile.createFileFast(f1, 20.0);
			ArbitraryFile.createFileFast(f2, 30.0);
						
			File dir1 = new File (root, unnamed.StringDecoder.decode(""));		
			dir1.mkdirs();
			File f3 = new File (dir1, unnamed.StringDecoder.decode(""));
			File f4 = new File (dir1, unnamed.StringDecoder.decode(""));
			ArbitraryFile.createFileFast(f3, 25.0);
			ArbitraryFile.createFileFast(f4, 35.0);

			// Sum of all 4 files
			long orig = f1.length()+f2.length()+f3.length()+f4.length();			
			// A null filter makes deleteFiltered accept every file. It deletes f3 and f4, then
			// dir1, then root, but counts only deleted files, so four is expected rather than
			// five.
			FlaggedEntry fe = FileUtil.deleteFiltered(root, (FileFilter) null);
			assertNotNull(fe);
			assertEquals(4, fe.getDirCount());
			// orig was summed before deletion because a file's length cannot be read once it is
			// gone.
			assertEquals(orig, fe.getTotalSize());
			assertFalse(root.exists());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
