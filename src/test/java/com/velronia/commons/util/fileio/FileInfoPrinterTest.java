/*
 * Runs the FileOperations that FileInfoPrinter creates against a folder, and a file inside it, in
 * a temporary folder.
 */
package com.velronia.commons.util.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The printer's main stops at a hidden system property; the file operations it prints run here.
 */
public class FileInfoPrinterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsWhatTheFileOperationsSeeOfAFile() throws Exception {
		FileOperations fo = FileInfoPrinter.createFileOperations();
		File dir = tmp.newFolder("d");
		// A new folder counts as empty and stops being empty once it holds a file.
		assertTrue(fo.isEmptyDirectory(dir));
		File f = new File(dir, "a.txt");
		Files.write(f.toPath(), "abc abc abc".getBytes("US-ASCII"));

		assertFalse(fo.isEmptyDirectory(dir));
		assertTrue(fo.isFile(f));
		assertFalse(fo.isDirectory(f));
		// The 11 bytes of "abc abc abc" hold three separate matches of abc.
		assertEquals(11, fo.getSize(f));
		assertEquals(3, fo.countMatches(f, "abc"));
		assertFalse(fo.isRoot(f));
		// The first entry of File.listRoots is a file system root, while the temporary file is
		// not.
		assertTrue(fo.isRoot(File.listRoots()[0]));
		File moved = new File(dir, "b.txt");
		// After the move, the file exists only under its new name.
		assertTrue(fo.moveFile(f, moved));
		assertTrue(moved.exists() && !f.exists());
	}
}
