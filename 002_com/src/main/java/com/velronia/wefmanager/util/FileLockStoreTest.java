/*
 * JUnit test checking that a lock added to the FileLockRegistry singleton survives a save and a
 * reload, and that releasing it and saving again brings the entry count back to where it started.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FileLockStoreTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testLockPersistence() {
		// The singleton may already hold entries, so later counts are compared with this baseline
		// instead of with zero.
		final int count1 = FileLockRegistry.getInstance().getEntryCount();
		// The expiry is one day after creation: 24*60*60*1000 = 86,400,000 ms.
		final FileLockInfo lock = new FileLockInfo(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), System.currentTimeMillis(), System.currentTimeMillis() + 24*60*60*1000);
		try {
			final File lockedFile = lock.getFile();
			final boolean lockResult =FileLockRegistry.getInstance().lockFile(lockedFile, lock);
			Assert.assertTrue(lockResult);
		} catch (final InvalidInputException e) {
			Assert.fail(e.getMessage());
		}
		FileLockRegistry.getInstance().saveEntries();
		// Clearing and reloading makes count2 reflect what was persisted, not just what is in
		// memory.
		FileLockRegistry.getInstance().clearAndReload();
		final int count2 = FileLockRegistry.getInstance().getEntryCount();
		Assert.assertEquals(count2, count1+1);
		FileLockRegistry.getInstance().releaseLock(lock.getUserName(), lock.getFileName(), lock.getFolderPk());
		FileLockRegistry.getInstance().saveEntries();
		// No reload happens here, so count3 checks the in-memory removal made by releaseLock.
		final int count3 = FileLockRegistry.getInstance().getEntryCount();
		Assert.assertEquals(count3, count1);
	}
}
