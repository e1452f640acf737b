/*
 * Creates two backups named for the current month and checks that cleanup deletes neither and
 * returns 0, while a nonexistent folder makes it return -1.
 */
package com.velronia.commons.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main's folder and the default name pattern are hidden; an older month's archive is named through FileUtil2,
 * whose initialiser stops at a hidden system property. The current month is left alone before that.
 */
public class FileCleanerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void leavesTheCurrentMonthsBackupsAndSkipsAMissingFolder() throws Exception {
		Calendar now = Calendar.getInstance();
		// Four-digit year and two-digit month; Calendar counts months from 0, hence the plus one.
		String month = String.format("%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		File a = tmp.newFile(month + "01-backup.zip");
		File b = tmp.newFile(month + "02-backup.zip");

		assertEquals(0, new FileCleaner().cleanup(tmp.getRoot(), null));
		assertTrue(a.exists() && b.exists());
		assertEquals(-1, new FileCleaner().cleanup(new File(tmp.getRoot(), "missing"), null));
	}
}
