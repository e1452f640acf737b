/*
 * Builds a two-entry zip archive in a temporary folder and checks that ZipContentLoader returns
 * the bytes of one named entry at a time.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipContentLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsOneEntryOfAnArchive() throws Exception {
		File zip = tmp.newFile("t.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// One entry sits under a folder path. putNextEntry ends the entry before it, and
			// closing the stream writes the archive's directory.
			out.putNextEntry(new ZipEntry("dir/a.txt"));
			out.write("first".getBytes("US-ASCII"));
			out.putNextEntry(new ZipEntry("b.txt"));
			out.write("second entry".getBytes("US-ASCII"));
		}

		ZipContentLoader loader = new ZipContentLoader(zip.getPath());

		// Entries are read in the reverse of the order they were written, and the nested one is
		// found by its full path.
		assertArrayEquals("second entry".getBytes("US-ASCII"), loader.getEntryBytes("b.txt"));
		assertArrayEquals("first".getBytes("US-ASCII"), loader.getEntryBytes("dir/a.txt"));
		// A name that is not in the archive gives null rather than an exception.
		assertNull(loader.getEntryBytes("missing.txt"));
	}
}
