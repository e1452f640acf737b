/*
 * Builds a DownloadTask with a recording progress listener and a stub UploadControl whose abort
 * flag the test can change. It checks the progress reported when the limit and offset are set, and
 * that isRunning follows that flag.
 */
package com.velronia.wefmanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.velronia.wefmanager.upload.UploadControl;

/**
 * The desktop client's accelerated transfer task: progress goes to the panel's listener as HttpClient reports it
 * (total, done, last count), and the sender sees the user's abort through isRunning.
 */
public class DownloadTaskTest {

	@Test
	public void reportsProgressAndTheUsersAbort() {
		final List<String> updates = new ArrayList<String>();
		// The one-element array lets the anonymous UploadControl read a flag that the test changes
		// later.
		final boolean[] aborted = { false };
		UploadControl control = new UploadControl() {
			public boolean isUploadAborted() {
				return aborted[0];
			}

			public boolean bytesCopiedSoFar(File file, long total, long bytesInLastChunk, int chunks, boolean done) {
				return true;
			}
		};
		// The listener formats each report as total/done/count, so the expected string lists every
		// update in order.
		DownloadTask task = new DownloadTask(false, (total, done, count) -> updates.add(total + "/" + done + "/" + count), control,
				new TransferStats());
		task.setLimit(2048);
		task.setOffset(1024);
		// Setting the limit to 2048 and then the offset to 1024 gives exactly one update: total
		// 2048, done 1024, last count 1024.
		assertEquals("[2048/1024/1024]", updates.toString());
		assertFalse(task.isRunning());
		// isRunning's result changes only through this flag, so the two assertions around it show
		// that the task reads the control on every call.
		aborted[0] = true;
		assertTrue(task.isRunning());
	}
}
