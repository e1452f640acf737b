package com.velronia.wefmanager.recycle;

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

		FileRecord item = new FileRecord(srcFile, decode(""), "", false, null);
		OpResult result = item.store(true);
		Assert.assertEquals(OpResult.SUCCESS, result.getStatus());
		Assert.assertFalse(srcFile.exists());

		String storedPath = item.getStoredPath();
		Assert.assertNotNull(storedPath);
		File zipFile = new File(storedPath);
		Assert.assertTrue(zipFile.exists());

		try {
			FileRecord restoredItem = new FileRecord(zipFile);
			restoredItem.restore(zipFile);
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}

		Assert.assertTrue(srcFile.exists());
		Assert.assertEquals(srcLength, srcFile.length());
		Assert.assertEquals(srcLastModified, srcFile.lastModified());
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testExpiry() {
		FileRecord item = new FileRecord(new File(decode("")), decode(""), decode(""), false, null);
		Assert.assertFalse(item.isExpired());
		item.deletedTime = System.currentTimeMillis() - 1000 * 60 * 60 * 48;
		Assert.assertFalse(item.isExpired());
		item.deletedTime = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 8;
		Assert.assertTrue(item.isExpired());
		item.deletedTime = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 800;
		Assert.assertTrue(item.isExpired());
	}

	@Before
	public void setUp() throws Exception {

	}
}
