/*
 * Tests that FileLogWriter keeps every line when twenty threads write to the same daily file at
 * once. Each thread writes one line per entry of a source directory. After a one-second wait, the
 * test counts the lines in the current file.
 */
package com.velronia.logging;


import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileLogWriterTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testConcurrentWrites() {
		File logDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		final FileLogWriter writer = new FileLogWriter(logDir, null, null);
		// Today's file is deleted first so the line count reflects only this run.
		writer.currentFile().delete();

		final File[] sourceFiles = new File(StringDecoder.decode(""), StringDecoder.decode("")).listFiles();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (File file : sourceFiles) {
					writer.writeLine(Thread.currentThread().getName() + StringDecoder.decode("") + file.getName());
				}
			}
		};

		for (int i = 0; i < 20; i++) {
			Thread t = new Thread(r);
			t.setName(StringDecoder.decode("") + i);
			t.start();
		}

		try {
			// The threads are not joined, so the count relies on all of them finishing within this
			// sleep.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		final int defectsExpected = 0;
		// For example, 5 source files give 20 × 5 = 100 expected lines.
		final int rowCount = 20 * sourceFiles.length;
		try {
			// An IOException while reading is printed rather than failing the test.
			assertEquals(rowCount - defectsExpected, FileUtil2.readLines(writer.currentFile()).size());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}
