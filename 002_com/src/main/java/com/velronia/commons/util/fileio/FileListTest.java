/*
 * JUnit 3 test that writes one file into a base directory, then expects the nio file operations to
 * list exactly one entry for a wildcard pattern.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileListTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testListWildcard() {
		File baseDir = new File( StringDecoder.decode("") );
		FileUtil2.writeText( new File(baseDir, StringDecoder.decode("")), StringDecoder.decode("") );
		FileOperations fo = new NioFileOperations();
		List<File> files = fo.listFiles(baseDir, StringDecoder.decode(""));
		// The count is one only if no other entry in the directory matches the pattern.
		assertEquals(1, files.size());
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
