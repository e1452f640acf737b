/*
 * Tests that MultipartStream reads a file part while the upload's FileUploadStatus, stored by
 * session id in the shared UploadProgressRegistry singleton, records progress and the part's
 * comment, and that an aborted upload makes reading fail. Each test registers a status and then
 * reads the stream in a fixed order: discard the preamble, read the boundary, read the part
 * header, read the body. At the end each test removes its session, so the singleton keeps no state
 * into other tests.
 */
package com.velronia.commons.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class UploadProgressTest {

	/**
	 * The body opens with CRLF before the first delimiter, so discardBodyData reaches the boundary
	 * at once. Its one part holds the 12 bytes "hello upload" and is followed by the closing
	 * delimiter "--XYZ--".
	 */
	private static final String BODY = "\r\n--XYZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\n"
			+ "hello upload\r\n--XYZ--\r\n";

	private MultipartStream stream() throws IOException {
		// ISO-8859-1 gives one byte per character, so the 12-character content is exactly 12
		// bytes.
		return new MultipartStream(new ByteArrayInputStream(BODY.getBytes(StandardCharsets.ISO_8859_1)), "XYZ".getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aFilePartIsReadAndItsProgressAndCommentAreKeptForTheSession() throws IOException {
		FileUploadStatus status = new FileUploadStatus(false);
		status.setSessionId("s1");
		status.setFileName("a.txt");
		// 12 is the length of "hello upload", so reading the whole part must give 100 percent.
		status.setTotalBytes(12);
		UploadProgressRegistry.getInstance().add(status);
		UploadProgressRegistry.getInstance().setFileComment("s1", Collections.singletonList("a.txt"), "the note");

		MultipartStream in = stream();
		in.discardBodyData();
		assertTrue(in.readBoundary());
		assertTrue(in.readHeader().contains("filename=\"a.txt\""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The status fetched from the registry is the object registered above, so the assertions
		// on status see what reading set on it.
		in.readBodyData(out, UploadProgressRegistry.getInstance().getStatus("s1"));

		assertEquals("hello upload", out.toString("ISO-8859-1"));
		assertEquals(100.0, status.getPercent(), 0.001);
		assertEquals(FileUploadStatus.FileUploadState.renaming, status.getState());
		assertEquals("the note", status.getComment());
		UploadProgressRegistry.getInstance().remove("s1");
	}

	@Test
	public void anAbortedUploadStopsReading() throws IOException {
		FileUploadStatus status = new FileUploadStatus(false);
		status.setSessionId("s2");
		status.setFileName("a.txt");
		UploadProgressRegistry.getInstance().add(status);
		// The session is aborted both under a file name other than its own and under the part's
		// field name "f". The test only requires that reading then throws and that the status
		// reports canceled.
		UploadProgressRegistry.getInstance().abort("s2", "other.txt");
		UploadProgressRegistry.getInstance().abortUpload("s2", "f");

		MultipartStream in = stream();
		in.discardBodyData();
		in.readBoundary();
		in.readHeader();
		try {
			in.readBodyData(new ByteArrayOutputStream(), status);
			fail("an aborted upload must not be read");
		} catch (IOException expected) {
			assertTrue(status.isCanceled());
		}
		UploadProgressRegistry.getInstance().remove("s2");
	}
}
