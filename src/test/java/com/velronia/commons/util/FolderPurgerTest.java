/*
 * Checks that FolderPurger.purgeMatching deletes every folder under the root whose name matches,
 * at any depth and with its contents, and keeps all other folders.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderPurgerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesEveryFolderOfTheNameBelowTheRoot() throws Exception {
		File kept = tmp.newFolder("a", "keep");
		File gone = tmp.newFolder("a", "b", "CVS");
		// The file inside makes the nested folder non-empty, so purging must remove contents too.
		new File(gone, "Entries").createNewFile();
		// "CVS" nested and "cvs" at the top both go for the name "cvs", so the match ignores case.
		File gone2 = tmp.newFolder("cvs");

		new FolderPurger().purgeMatching("cvs", tmp.getRoot().getPath());

		assertFalse(gone.exists());
		assertFalse(gone2.exists());
		assertTrue(kept.exists());
	}
}
