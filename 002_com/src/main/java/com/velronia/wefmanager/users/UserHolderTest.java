/*
 * Exercises UserHolder home folder housekeeping on real files. autoCleanHomeFolder is expected to
 * return -1 for one home path and -2 for an existing folder before any auto-clean days are set.
 * Otherwise it should return the bytes it frees by deleting files older than the limit.
 * simulateOlderFiles is expected to leave exactly two files in the home folder.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UserHolderTest {

	@Test
	public void testAutoCleanHomeFolder() {

		try {
			// An InvalidInputException from this config write fails the test at once.
			AppConfig.getInstance().setConfigValue("", "", (short) 2);
		} catch (InvalidInputException e) {
			Assert.fail(e.getMessage());
		}
		
		File rootDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		rootDir.mkdirs();
		
		UserHolder u = new UserHolder();
		u.setHomePath(rootDir.getAbsolutePath()+StringDecoder.decode(""));
		u.setEmail (StringDecoder.decode(""));
		u.setFullName (StringDecoder.decode(""));
		u.setLogin (StringDecoder.decode(""));
		
		Assert.assertEquals(-1, u.autoCleanHomeFolder());

		u.setHomePath (rootDir.getAbsolutePath());
		
		Assert.assertEquals(-2, u.autoCleanHomeFolder());

		final int days = 5;
		
		u.setAutoCleanDays(days);
		
		File root1 = new File (rootDir, StringDecoder.decode(""));
		File root2 = new File (rootDir, StringDecoder.decode(""));
		FileUtil2.writeTextFile(root1, StringDecoder.decode(""));
		FileUtil2.writeTextFile(root2, StringDecoder.decode(""));

		File subDir = new File (rootDir, StringDecoder.decode(""));
		subDir.mkdirs();
		File child1 = new File (subDir, StringDecoder.decode(""));
		File child2 = new File (subDir, StringDecoder.decode(""));
		File child3 = new File (subDir, StringDecoder.decode(""));
		FileUtil2.writeTextFile(child1, StringDecoder.decode(""));
		FileUtil2.writeTextFile(child2, StringDecoder.decode(""));
		FileUtil2.writeTextFile(child3, StringDecoder.decode(""));
		
		Assert.assertTrue(root2.exists());
		
		// root2 and child2 are backdated days+2 = 7 days, past the 5-day limit, so both should be
		// deleted; the long cast keeps the millisecond product in long arithmetic.
		root2.setLastModified(System.currentTimeMillis() - ((long)days+2)*1000*60*60*24);
		child2.setLastModified(System.currentTimeMillis() - ((long)days+2)*1000*60*60*24);
		// child3 is 5 days minus one hour old (432,000,000 − 3,600,000 = 428,400,000 ms), just
		// inside the limit, so it must survive.
		child3.setLastModified(System.currentTimeMillis() - ((long)days*1000*60*60*24 - 60*60*1000));
		
		// Lengths are read before cleaning, since File.length returns 0 once a file is gone.
		long lengthExpectedtoFreed = root2.length() + child2.length();
		// The expected total counts child2, so files inside subfolders are cleaned too.
		Assert.assertEquals(lengthExpectedtoFreed, u.autoCleanHomeFolder());
		
		Assert.assertFalse(root2.exists());
		Assert.assertTrue(root1.exists());
		
		FileUtil.deleteRecursively(rootDir);
		
	}

	@Test
	public void testSimulateOlderFiles() {
		
		File rootDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		rootDir.mkdirs();
		
		UserHolder u = new UserHolder();
		u.setHomePath(rootDir.getAbsolutePath());
		u.setEmail (StringDecoder.decode(""));
		u.setFullName (StringDecoder.decode(""));
		u.setLogin (StringDecoder.decode(""));
		
		u.simulateOlderFiles();

		Assert.assertEquals(2, FileUtil.directoryStats(rootDir, (FilenameFilter) null).getFileCount());
		
		FileUtil.deleteRecursively(rootDir);		
		
	}
	
	@Before
	public void setUp() throws Exception {
		
	}

	@After
	public void tearDown() throws Exception {
	}

}
