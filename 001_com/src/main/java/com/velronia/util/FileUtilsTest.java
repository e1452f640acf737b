/*
 * JUnit 3 tests for the FileUtils2 directory helpers: deleting a tree while collecting statistics,
 * finding the nearest existing ancestor, and copying then deleting a tree. Each test builds or
 * names its paths on disk itself; setUp and tearDown only delegate to the superclass.
 */
package com.velronia.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileUtilsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Test that {@link FileUtils2#deleteMatching(File, java.io.FileFilter)} removes
	 * a folder with a subfolder and that it returns the expected file count and byte sum.
	 */
	public void testFolderStatistics() {
		File parent = new File(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		parent.mkdirs();
		File file1 = new File(parent, StringDecoder.decode(""));//$NON-NLS-1$
		File file2 = new File(parent, StringDecoder.decode(""));//$NON-NLS-1$

		File dir1;
		
		try {
			// Fixture files are created with size arguments 20.0 and 30.0 here, and 25.0 and 35.0
			// below.
			ArbitraryFile.createFileFast(file1, 20.0);
			ArbitraryFile.createFileFast(file2, 30.0);

			dir1 = new File(parent, StringDecoder.decode("") );//$NON-NLS-1$
			dir1.mkdirs();	
			File file3 = new File(dir1, StringDecoder.decode(""));//$NON-NLS-1$
			File file4 = new File(dir1, StringDecoder.decode(""));//$NON-NLS-1$
			ArbitraryFile.createFileFast(file3, 25.0);
			ArbitraryFile.createFileFast(file4, 35.0);
			
			// The expected total comes from the real file lengths after creation, so the check
			// does not depend on how the size arguments map to bytes.
			long expectedTotalSize = file1.length() + file2.length() + file3.length() + file4.length();
			// The cast picks the FileFilter overload for a null filter. The test expects the four
			// files to be counted but not the subfolder, and the whole tree to be gone.
			FolderStats stats = FileUtils2.deleteMatching(parent, (FileFilter) null);
			assertNotNull(stats);
			assertEquals(4, stats.count);
			assertEquals(expectedTotalSize, stats.size);
			assertFalse(parent.exists());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Test that {@link FileUtils2#nearestExistingAncestor(File)} finds the right folder.
	 */
	public void testParentOf() {
		File expectedParent, filePath;
		// First case: a path that is expected to be its own nearest existing ancestor.
		filePath = expectedParent = new File(StringDecoder.decode(""));//$NON-NLS-1$
		assertEquals(expectedParent, FileUtils2.nearestExistingAncestor(filePath));
		filePath = new File(StringDecoder.decode("") )  ;//$NON-NLS-1$
		expectedParent = new File(StringDecoder.decode("") );//$NON-NLS-1$
		assertEquals(expectedParent, FileUtils2.nearestExistingAncestor(filePath));
		// Last case: a path with no existing ancestor must give null.
		filePath = new File(StringDecoder.decode(""));//$NON-NLS-1$
		expectedParent = null;
		assertEquals(expectedParent, FileUtils2.nearestExistingAncestor(filePath));
	}
	
	public void testCopyAndDelete() {
		
		File source = new File(StringDecoder.decode(""),StringDecoder.decode(""));//$NON-NLS-1$
		
		File destination = new File(StringDecoder.decode(""),StringDecoder.decode(""));//$NON-NLS-1$
		ArrayList progs = new ArrayList();
		long copyResult = FileUtils2.copyDirectory(source, destination, progs);
		assertTrue(copyResult > 0);
		assertTrue(destination.exists());
		// A recursive file count in both trees shows the copy is complete.
		assertEquals(FileUtils2.countFiles(source, true, null), FileUtils2.countFiles(destination, true, null));
		FileUtils2.deleteRecursively(destination);
	}
	
}
