package com.velronia.commons.synamerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main's options are hidden strings; split stops at opening its source with a hidden file mode. Cutting a byte
 * range works here.
 */
public class FileSplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cutsTheByteRangeIntoAFile() throws Exception {
		File source = tmp.newFile("source.txt");
		Files.write(source.toPath(), "0123456789".getBytes("US-ASCII"));
		File cut = new File(tmp.getRoot(), "cut.txt");

		new FileSplitter(null).extractRange(2, 6, source.getPath(), cut.getPath());

		assertEquals("2345", new String(Files.readAllBytes(cut.toPath()), "US-ASCII"));
	}

	@Test
	public void takesAPartLengthBelowOneBlockAsOneBlock() throws Exception {
		File source = tmp.newFile("small.txt");
		Files.write(source.toPath(), new byte[100]);

		// one block is longer than the file, which is then not split
		assertNull(new FileSplitter(null).split(source.getPath(), 10, "part", 1, -1));
	}
}
