/*
 * Checks VersionManager, a shared instance from getInstance: the update check with an unknown
 * build, then the comparison of the running and the new build numbers.
 */
package com.velronia.sradef.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.velronia.commons.exception.VelroniaException;

/** The update check (CheckForNewUpdates): refused while the running build is unknown; only a later build is new. */
public class VersionManagerTest {

	@Test
	public void onlyALaterBuildIsNew() {
		VersionManager versions = VersionManager.getInstance();
		// Sets the running build to -1, which checkForNewVersion must refuse by throwing
		// VelroniaException.
		versions.setBuildNumber(-1);
		try {
			versions.checkForNewVersion();
			// fail throws an AssertionError, not a VelroniaException, so the catch below does not
			// swallow it.
			fail("checked without a build number");
		} catch (VelroniaException expected) {
		}
		versions.setBuildNumber(120);
		versions.setNewBuildNumber(120);
		// With equal numbers, 120 and 120, no new build is available. Raising the new number to
		// 121 makes one available.
		assertFalse(versions.isNewBuildAvailable());
		versions.setNewBuildNumber(121);
		assertTrue(versions.isNewBuildAvailable());
	}
}
