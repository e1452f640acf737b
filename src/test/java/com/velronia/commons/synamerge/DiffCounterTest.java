/*
 * Runs DiffCounter.main on two files and checks that it writes the bytes they share from the start
 * into the third path.
 */
package com.velronia.commons.synamerge;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffCounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheCommonPrefixOfTwoFiles() throws Exception {
		File a = tmp.newFile("a");
		File b = tmp.newFile("b");
		File out = new File(tmp.getRoot(), "prefix");
		Files.write(a.toPath(), "common-part-A-tail".getBytes("US-ASCII"));
		Files.write(b.toPath(), "common-part-B".getBytes("US-ASCII"));

		DiffCounter.main(new String[] { a.getPath(), b.getPath(), out.getPath() });

		// The files agree for 12 bytes, "common-part-", and differ at the 13th ('A' against 'B').
		// The copy stops there, and the longer file's extra tail is ignored.
		assertArrayEquals("common-part-".getBytes("US-ASCII"), Files.readAllBytes(out.toPath()));
	}
}
