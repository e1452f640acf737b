/*
 * A JUnit 3 test case that checks TcpClient against a live server at a decoded host on port 3310.
 * testPing builds a fresh client twice and expects ping to return true each time. testScan
 * alternates payloads: bytes read from a file, where sendAndCheckQuiet must return false, then the
 * bytes of TcpClient.buildIdentifier(), where it must return true, with the pair run twice. Each
 * check uses its own TcpClient, so no connection is shared between checks.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ClamAvClientTest extends TestCase {

	@Override
	protected void tearDown() throws Exception{
		super.tearDown();
	}
	/*
	 * Test method for 'com.velronia.commons.util.TcpClient.ping()'
	 */
	public void testPing() {
		try {
			TcpClient cac;
			
			assertTrue((cac = new TcpClient(StringDecoder.decode(""), 3310)).ping()); //$NON-NLS-1$
			assertTrue((cac=new TcpClient(StringDecoder.decode(""), 3310)).ping())
			;
		}
		catch (IOException e) {
			// An IOException from the constructor or from ping becomes a test failure that carries
			// the exception's message.
			fail(StringDecoder.decode("") + e.getLocalizedMessage());//$NON-NLS-1$
		}
		
	}
	public void testScan() {
		try {
			assertFalse(new TcpClient(StringDecoder.decode(""), 3310).sendAndCheckQuiet(FileUtils.readFileBytes(new File(StringDecoder.decode(""),StringDecoder.decode(""))), new StringBuffer()));//$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new TcpClient(StringDecoder.decode(""), 3310).sendAndCheckQuiet(TcpClient.buildIdentifier().getBytes(), new StringBuffer()));
			assertFalse(new TcpClient(StringDecoder.decode(""), 3310).sendAndCheckQuiet(FileUtils.readFileBytes(new File(StringDecoder.decode(""),StringDecoder.decode(""))), new StringBuffer()));//$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new TcpClient(StringDecoder.decode(""), 3310).sendAndCheckQuiet(TcpClient.buildIdentifier().getBytes(), new StringBuffer()));
		}
		catch (VelroniaException e) {
			fail(e.getMessage());
		} catch (Exception p_e) {
			fail(p_e.getMessage());
		}
		
	}
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
