/*
 * Calls FileSyncer.openForEdit on a temporary file, through a handler that records every call.
 * Where the file cannot be opened, the handler must get only a modification error.
 */
package com.velronia.wefmanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Edit-and-sync of an opened file: where no desktop can open the downloaded file (as on a headless machine),
 * the syncer tells its handler (the client panel) and does not track the file.
 */
public class FileSyncerTest {

	@Test
	public void aFileNoDesktopCanOpenIsReportedToTheHandler() throws Exception {
		final List<String> errors = new ArrayList<String>();
		// The handler writes both uploads and errors to the same list, so the expected contents
		// also show that no upload was attempted.
		ModifiedFileHandler handler = new ModifiedFileHandler() {
			public boolean uploadModifiedFile(File theFile, String userName, String sessionID, String publicId) {
				errors.add("upload " + theFile.getName());
				return true;
			}

			public void handleModificationError(File theFile, int mode, String message) {
				errors.add(theFile.getName() + " " + mode);
			}
		};
		File file = Files.createTempFile("synced", ".txt").toFile();
		file.deleteOnExit();
		assertFalse(FileSyncer.getInstance(handler).openForEdit(file, "home", "http://127.0.0.1/", "docs/a.txt"));
		// The error is reported with mode 2 and the file's name, and openForEdit returns false.
		assertEquals("[" + file.getName() + " 2]", errors.toString());
	}
}
