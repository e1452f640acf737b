package com.velronia.file.util;


import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class FileSearchTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Tests finding ONE file. 
	 * 
	 * Add one file to a directory, search, ensure one file is found.
	 */
	public void testFindFiles() {
		
		File dir1 = new File(unnamed.D.k(""));
		
		// Add a file to the directory
		File file1 = new File(dir1, unnamed.D.k(""));
		FileUtil2.writeText(file1, unnamed.D.k(""));
		
		NativeFileOperations no = new NativeFileOperations();
		List<File> listing = no.listMatching(dir1, unnamed.D.k(""));
	
		assertEquals(1, listing.size());
		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
