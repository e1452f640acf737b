/*
 * JUnit test that checks AppFolder.getFolder returns a non-null folder that exists on disk, then
 * prints its absolute path.
 */
package com.velronia.sradef.util;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DefaultFolderTest {
	
	@After
	public void tearDown() throws Exception {	}
	
	@Test
	public void testDefaultFolder () {
		
		File folder = AppFolder.getFolder();
		File file 	= folder;
		
		Assert.assertNotNull(folder);
		Assert.assertTrue(folder.exists());
		
		// Output only; the path itself is not asserted.
		System.out.println (file.getAbsolutePath());
	}
	
	@Before
	public void setUp() throws Exception {
		
	}
	
}
