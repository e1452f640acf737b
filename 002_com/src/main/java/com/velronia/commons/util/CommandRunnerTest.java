/*
 * Exercises ProcessRunner by running fixed commands and asserting on their return codes: a plain
 * capture run, a capture run with a 5000 ms limit, and a run that writes to in-memory streams with
 * a one-element string array argument. Output is printed rather than asserted.
 */
package com.velronia.commons.util;

import com.velronia.util.ProcessRunner;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class CommandRunnerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * Test method for 'ProcessRunner.run(String[], StringBuffer, StringBuffer)' and
	 * 'ProcessRunner.runWithTimeout(String[], StringBuffer, StringBuffer, int)'
	 */
	public void testRunWithTimeout() {
		String command[] = { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") };
		ProcessRunner pr = new ProcessRunner();
		int rc = pr.runCapture(command, new StringBuffer(), new StringBuffer());
		assertEquals(0, rc);

		String command2[] = { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") };
		ProcessRunner pr2 = new ProcessRunner();
		// Unlike the first run, this one passes a 5000 ms limit and must return -100.
		rc = pr2.runCapture(command2, new StringBuffer(), new StringBuffer(), 5000);
		assertEquals(-100, rc);
	}

	/*
	 * Test method for 'ProcessRunner.run(String[], OutputStream, OutputStream, ...)'
	 */
	public void testRunAll() {
		String command[] = { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") };
		ProcessRunner pr = new ProcessRunner();

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		// The captured streams are only printed, never compared, so the return code of 5 is the
		// only thing checked.
		int rc = pr.runProcess(command, stdout, stderr, null, new String[] { StringDecoder.decode("") }, 0);
		assertEquals(5, rc);

		String sout = new String(stdout.toByteArray());
		String serr = new String(stderr.toByteArray());

		try {
			// The half-second pause comes after the byte arrays have already been turned into
			// strings, so it does not change what is printed.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println(StringDecoder.decode("") + sout);
		System.out.println(StringDecoder.decode("") + serr);
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
