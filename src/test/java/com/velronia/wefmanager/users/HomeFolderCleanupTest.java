/*
 * Builds a home folder with an old file in a subfolder and a fresh file at the top, and sets a
 * five-day clean-up period. It expects the clean-up to delete the old file and leave the fresh
 * one, then fail while sending the notice.
 */
package com.velronia.wefmanager.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.wefmanager.util.SecurityEventMailer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The automatic clean-up of a user's home folder: the files older than the user's period go, the others stay, and
 * the user is sent the notice of the deleted files (which stops at the mailer's hidden property names).
 */
public class HomeFolderCleanupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oldFilesAreDeletedAndNoticed() throws Exception {
		File home = tmp.newFolder("home");
		File old = new File(tmp.newFolder("home", "sub"), "old.txt");
		Files.write(old.toPath(), "12345".getBytes());
		// Dates the old file back 7 days, 604,800,000 ms, which is past the 5-day period. The
		// fresh file keeps the current time.
		old.setLastModified(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
		File fresh = new File(home, "fresh.txt");
		Files.write(fresh.toPath(), "1".getBytes());
		UserHolder user = new UserHolder();
		user.setHomePath(home.getAbsolutePath());
		user.setAutoCleanDays(5);

		// A listing of older files from home is expected to count one folder, which only sub can
		// be.
		assertEquals(1, user.showOlderFiles(null, 3, false, home.toPath()).getDirCount());
		try {
			user.autoCleanHomeFolder();
			fail("the notice was not sent");
		} catch (IllegalArgumentException stop) {
			// The clean-up must end with an IllegalArgumentException thrown from inside
			// SecurityEventMailer, and fail catches the case where nothing is thrown.
			assertTrue(Arrays.stream(stop.getStackTrace())
					.anyMatch(f -> f.getClassName().equals(SecurityEventMailer.class.getName())));
		}
		// The deletion happened before the notice failed, so the old file is already gone while
		// the fresh one stays.
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
