/*
 * checkAndRegister returns false for an unseen token and records it, and true for a replay; the
 * instance is shared, so these tokens must stay unique in a test run.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UploadCsrfManagerTest {

	@Test
	public void anUploadTokenIsTakenOnceAndItsReplayIsSeen() {
		UploadCsrfManager tokens = UploadCsrfManager.getInstance();
		assertFalse(tokens.checkAndRegister("upload-token-1"));
		assertTrue(tokens.checkAndRegister("upload-token-1"));
		assertFalse(tokens.checkAndRegister("upload-token-2"));
	}
}
