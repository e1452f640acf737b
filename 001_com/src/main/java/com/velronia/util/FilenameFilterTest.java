/*
 * Tests RotatingFileBackup through an anonymous subclass that supplies a name filter and a base
 * directory. It writes a file into that directory, checks that rotate reports success, and checks
 * that the file still exists afterwards.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import java.io.File;
import java.io.FilenameFilter;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FilenameFilterTest extends TestCase {

	public void testFilenameFilter() {
		RotatingFileBackup rfb = new RotatingFileBackup() {
			@Override
			protected FilenameFilter getFilter() {
				return new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// A name is accepted if it ends with either of two suffixes and rejected
						// otherwise.
						if (name.endsWith(StringDecoder.decode(""))) {
							return true;
						} else if (name.endsWith(StringDecoder.decode(""))) {
							return true;
						} else {
							return false;
						}
					}
				};
			}

			@Override
			protected File getBaseDir() {
				return (new File(StringDecoder.decode("")));
			}
		};

		File file;
		// getBaseDir is called directly, so the file is written into the same directory the
		// subclass gives rotate.
		file = new File(rfb.getBaseDir(), StringDecoder.decode(""));
		FileUtil2.writeText(file, StringDecoder.decode(""));
		assertTrue(rfb.rotate(StringDecoder.decode(""), true));
		assertTrue(file.exists());
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
