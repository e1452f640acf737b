/*
 * A JUnit test that prepares the temp file manager and checks that a 50-character random string
 * can be written to a temp file.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import java.io.File;

import junit.framework.TestCase;

public class ProcessTest extends TestCase {

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		TempFileManager.getInstance().init(StringDecoder.decode(""), -1);
		// 300 * 1000 is 300000, which is 300 seconds if the value is in milliseconds.
		TempFileManager.getInstance().cleanupAsync(300 * 1000);
	}

	/**
	 * Writes to a temp file
	 */
	public void testRoundTrip() {
		String x = FileUtils.randomString(50);

		File tth = TempFileManager.getInstance().createTempFileOnExit((String) null);
		// The test passes as long as creating and writing the file throw nothing.
		FileUtil2.writeFile(tth, x.getBytes());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
