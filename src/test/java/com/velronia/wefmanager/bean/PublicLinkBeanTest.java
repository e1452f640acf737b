/*
 * Builds PublicLinkBean instances directly and checks which subfolder paths a link allows under a
 * temporary tree. It also checks how a password hash and an expiry time change the link's access
 * flags.
 */
package com.velronia.wefmanager.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublicLinkBeanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aLinkShowsOnlyTheSharedFoldersInsideItsFolder() throws Exception {
		// The tree has share/shared/deeper and share/private, and only shared is added to the
		// link's file names.
		File root = tmp.newFolder("share");
		new File(root, "shared/deeper").mkdirs();
		new File(root, "private").mkdirs();
		PublicLinkBean link = new PublicLinkBean();
		link.setFolderPath(root.getAbsolutePath());
		link.getFileNames().add("shared");

		// The link's own folder and a folder inside a shared entry are allowed, while the unshared
		// sibling and a path climbing out with ../ are refused.
		assertTrue(link.isSubFolderAllowed(""));
		assertTrue(link.isSubFolderAllowed("shared/deeper"));
		assertFalse(link.isSubFolderAllowed("private"));
		assertFalse(link.isSubFolderAllowed("../"));
		// With the hierarchy kept, the unshared private folder becomes reachable. But
		// shared/../../x still resolves above the link's folder and stays refused.
		link.setPreserveHierarchy(true);
		assertTrue(link.isSubFolderAllowed("private"));
		assertFalse(link.isSubFolderAllowed("shared/../../x"));
	}

	@Test
	public void anExpiredLinkIsDisabledAndAPasswordRestrictsAccess() {
		PublicLinkBean link = new PublicLinkBean();
		// A new link has no password and no expiry, so access is unrestricted and the link is not
		// disabled.
		assertTrue(link.isAccessUnrestricted());
		link.setPasswordHash("secret".hashCode());
		assertFalse(link.isAccessUnrestricted());
		assertFalse(link.isDisabled());
		// An expiry one second in the past disables the link.
		link.setExpiresOn(System.currentTimeMillis() - 1000);
		assertTrue(link.isDisabled());
	}
}
