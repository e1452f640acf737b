/*
 * Runs external commands through ProcessRunner and checks their results. One test sends stdout and
 * stderr to byte streams, expects a result of 5, and prints both streams. The other test captures
 * into StringBuffers and expects 0 from one command and -100 from another run with a 5000 limit.
 */
package com.velronia.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class PaginatorTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testRunWithStreams() {
		String[] args = new String[] {
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
		};
		ProcessRunner pe = new ProcessRunner();
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		ByteArrayOutputStream se = new ByteArrayOutputStream();
		
		// The call also passes a null and a one-element string array, and its return value must be
		// exactly 5.
		assertEquals(5, pe.runProcess(args, so, se, null, new String[] { StringDecoder.decode("")} , 0) );
		String soString = new String(so.toByteArray());
		String seString = new String(se.toByteArray());
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(soString).toString());
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(seString).toString());
	}
	
	public void testRunWithBuffers() {
		
		String[] successArgs = new String[] {
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
		};
		ProcessRunner pe = new ProcessRunner();
		// This runCapture call has no limit argument and must return 0 for successArgs.
		assertEquals(0, pe.runCapture(successArgs, new StringBuffer(), new StringBuffer()));

		String[] timeoutArgs = new String[] {
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
		};
		pe = new ProcessRunner();
		// When the 5000 argument is added, -100 is the result expected for timeoutArgs.
		assertEquals(-100, pe.runCapture(timeoutArgs, new StringBuffer(), new StringBuffer(), 5000));
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
