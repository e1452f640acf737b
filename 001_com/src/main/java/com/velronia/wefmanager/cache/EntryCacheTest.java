/*
 * Tests CacheFolder's purge and rotation against a scratch directory on disk. testEviction checks
 * purgeExpired's negative return codes before a usable directory and before an age limit are set.
 * It then backdates some files and expects the purge to return the summed size of the expired
 * ones. testSummary counts what rotateFiles leaves in a fresh folder.
 */
package com.velronia.wefmanager.cache;

import com.velronia.common.util.FileUtil;
import com.velronia.util.FileUtils2;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class EntryCacheTest {


	@After
	public void tearDown() throws Exception {
	}

	@Test
	@SuppressWarnings("deprecation")
	public void testEviction() {
		try {
			com.velronia.sradef.config.Settings.getInstance()
					.setOrDefine("", "", (short) 2);
		} catch (com.velronia.common.error.StoreException ex) {
			// A checked StoreException from the settings store becomes a test failure rather than
			// an error.
			Assert.fail(ex.getMessage());
		}

		File dir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		dir.mkdirs();


		CacheFolder folder = new CacheFolder();
		folder.setDirectory( dir.getAbsolutePath() + StringDecoder.decode("") );
		folder.setTitle(StringDecoder.decode(""));
		folder.setDescription(StringDecoder.decode(""));
		folder.setName(StringDecoder.decode(""));

		// Purge before the directory points at the test folder
		Assert.assertEquals(-1L, folder.purgeExpired());

		// Set the folder now
		folder.setDirectory( dir.getAbsolutePath() );

		// Purge before any age limit is set
		Assert.assertEquals(-2L, folder.purgeExpired());


		int daysToKeep = 5;
		folder.setMaxAgeDays(daysToKeep);


		// Create 2 files. One of these should survive (the latest one)
		File fileA = new File(dir, StringDecoder.decode(""));
		File fileB = new File(dir, StringDecoder.decode(""));
		FileUtil.writeFile(fileA, StringDecoder.decode(""));
		FileUtil.writeFile(fileB, StringDecoder.decode(""));

		File dirSub = new File(dir, StringDecoder.decode(""));
		dirSub.mkdirs();

		File fileC = new File(dirSub, StringDecoder.decode(""));
		File fileD = new File(dirSub, StringDecoder.decode(""));
		File fileE = new File(dirSub, StringDecoder.decode(""));

		FileUtil.writeFile(fileC, StringDecoder.decode(""));
		FileUtil.writeFile(fileD, StringDecoder.decode(""));
		FileUtil.writeFile(fileE, StringDecoder.decode(""));



		Assert.assertTrue(fileB.exists());
		// With daysToKeep = 5 this backdates by 7 days, 604,800,000 ms, which is past the limit,
		// so fileB and fileD should be purged.
		fileB.setLastModified(System.currentTimeMillis() - ( daysToKeep + 2 )*24*3600*1000L);
		fileD.setLastModified(System.currentTimeMillis() - ( daysToKeep + 2 )*24*3600*1000L);
		// (5*86400 - 3600)*1000 = 428,400,000 ms is one hour short of five days, so fileE stays
		// inside the limit and must not be counted.
		fileE.setLastModified(System.currentTimeMillis() - ( daysToKeep*24*3600 - 1*3600 )*1000L);

		// Sizes are taken before the purge deletes the files
		Assert.assertEquals( fileB.length() + fileD.length(), folder.purgeExpired());
		Assert.assertFalse(fileB.exists());
		Assert.assertTrue(fileA.exists());

		FileUtils2.deleteRecursively(dir);
	}

	@Test
	public void testSummary() {

		File dir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		dir.mkdirs();


		CacheFolder folder = new CacheFolder();
		folder.setDirectory(dir.getAbsolutePath());
		folder.setTitle(StringDecoder.decode(""));
		folder.setDescription(StringDecoder.decode(""));
		folder.setName(StringDecoder.decode(""));
		folder.rotateFiles();

		// Expects rotateFiles to leave exactly two entries in the otherwise empty directory.
		Assert.assertEquals(2L, FileUtils2.summarize(dir, null).getCount());
		FileUtils2.deleteRecursively(dir);

	}

	@Before
	public void setUp() throws Exception {

	}

}
