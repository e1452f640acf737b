/*
 * JUnit tests for RbArtifact. One test moves a file into the recycling bin, checks it left its
 * place and a stored copy exists, then restores it from that stored file. The other sets
 * deletionDate to several past times and checks isStale.
 */
package com.velronia.wefmanager.recycler;

import static unnamed.StringDecoder.decode;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.velronia.commons.exception.VelroniaException;

public class RecycleItemTest {

	/**
	 * Restores a file correctly
	 */
	@Test
	public void testRestore() {
		File srcFile = new File(decode(""), decode(""));
		long srcLength = srcFile.length();
		long srcLastModified = srcFile.lastModified();

		RbArtifact item = new RbArtifact(srcFile, decode(""), "", false, null);
		RecycleResult result = item.moveToRecyclingBin(true);
		Assert.assertEquals(RecycleResult.STATUS_OK, result.getStatus());
		Assert.assertFalse(srcFile.exists());

		String storedPath = item.getRecycledFilePath();
		Assert.assertNotNull(storedPath);
		File zipFile = new File(storedPath);
		Assert.assertTrue(zipFile.exists());

		try {
			RbArtifact restoredItem = new RbArtifact(zipFile);
			// Restoration starts from the stored file alone, through a new artifact built from it
			// rather than the original item.
			restoredItem.restoreFromRecyclingBin(zipFile);
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}

		Assert.assertTrue(srcFile.exists());
		Assert.assertEquals(srcLength, srcFile.length());
		// The restore must bring back the modification time as well as the length.
		Assert.assertEquals(srcLastModified, srcFile.lastModified());
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testExpiry() {
		RbArtifact item = new RbArtifact(new File(decode("")), decode(""), decode(""), false, null);
		Assert.assertFalse(item.isStale());
		// Two days back must not count as stale, while eight days and 800 days must.
		item.deletionDate = System.currentTimeMillis() - 1000 * 60 * 60 * 48;
		Assert.assertFalse(item.isStale());
		item.deletionDate = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 8;
		Assert.assertTrue(item.isStale());
		// The 1000L forces long arithmetic: 800 days is 69,120,000,000 ms, which would overflow
		// int, whereas eight days (691,200,000) fits.
		item.deletionDate = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 800;
		Assert.assertTrue(item.isStale());
	}

	@Before
	public void setUp() throws Exception {

	}
}
