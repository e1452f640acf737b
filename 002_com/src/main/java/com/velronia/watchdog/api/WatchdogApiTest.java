/*
 * JUnit 4 tests that drive a fresh WatchdogClient in each test against live endpoints:
 * registering, validating and verifying a server, checking the reported version, resolving a host,
 * and sending mail to web and SMTP server types. The inputs come from StringDecoder, and most
 * cases print the outcome instead of asserting on it. Only the first two registration cases, the
 * version check, the first host resolution and the sendMail assertions can make a test fail. Cases
 * that catch VelroniaException and print it let the test pass even when the client call throws.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class WatchdogApiTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test. System properties are JVM-wide, so a property set later by
		// testResolveHost stays in effect for tests that run after it in the same JVM.
		System.setProperty(StringDecoder.decode(""), "");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testServerValidation() {
		WatchdogClient client = new WatchdogClient();
		String userName = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		String loginMessage = StringDecoder.decode("");
		String description = StringDecoder.decode("");
		
		try {
			// Expected to throw. Assert.fail raises AssertionError, which the VelroniaException
			// handler below does not catch, so the test fails if registerServer returns normally.
			client.registerServer(userName, password, loginMessage, description, 0L);
			/*
			 * Reaching this line means the expected exception was not thrown
			 */
			Assert.fail(StringDecoder.decode("")); 
		} catch (VelroniaException se) {
			System.out.println(se.getMessage());
		}
		try {
			// Differs from the first call only in the third argument and is likewise expected to
			// throw.
			client.registerServer(userName, password, "", description, 0L);
			/*
			 * Reaching this line means the expected exception was not thrown
			 */
			Assert.fail(StringDecoder.decode("")); 
		} catch (VelroniaException se) {
			System.out.println(se.getMessage());
		}
		try {
			// Expected to succeed. The returned signature links this registration to the
			// validateServer and verifyServer calls that follow.
			String signature = client.registerServer(userName, password, StringDecoder.decode(""), description, 0L);
			String serverName = StringDecoder.decode("");
			String userOnServer = StringDecoder.decode(""); 
			String recipient = StringDecoder.decode("");

			// Both validations use port 25 and the SMTP server type. This one passes a null server
			// name with the flag true, the next passes a name with the flag false.
			client.validateServer(userOnServer, null, 25, recipient, WatchdogClient.WatchdogServerType.wst_XeamsSmtp, signature, true);
			
			client.validateServer(userOnServer, serverName, 25, recipient, WatchdogClient.WatchdogServerType.wst_XeamsSmtp, signature, false);
			
			/*
			 * Verify the last test
			 */
			Assert.assertTrue(client.verifyServer(signature));
		} catch (VelroniaException se) {
			// A VelroniaException from any of the four calls above skips the verifyServer
			// assertion and is only printed, so the test still passes.
			se.printStackTrace();
		}
	}

	@Test
	public void testGetVersion() {
		WatchdogClient client = new WatchdogClient();
		try {
			/*
			 * TEST: simple version check
			 */
			Assert.assertEquals(StringDecoder.decode(""), client.getVersion());
		} catch (VelroniaException se) {
			// Unlike the registration cases, any client exception here fails the test with the
			// exception's message.
			Assert.fail(se.getMessage());
		}
	}

	@Test
	public void testResolveHost() {
		WatchdogClient client = new WatchdogClient();
		try {
			/*
			 * TEST: simple host resolve
			 */
			String host = ""; //$NON-NLS-1$
			String ip = client.resolveHost(host);
			// The resolved address is printed, not compared, so any returned value passes.
			System.out.println(ip);
		} catch (VelroniaException se) {
			Assert.fail(se.getMessage());
		}
		
		// Changes a system property before resolving again. This second attempt has no assertion,
		// and an exception from it is only printed.
		System.setProperty( StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			String host = ""; //$NON-NLS-1$
			client.resolveHost(host);
		} catch (VelroniaException se) {
			System.out.println(se.getMessage());
		}
	}

	@Test
	public void testSendMailPorts() {
		WatchdogClient client = new WatchdogClient();
		// One buffer is passed to every sendMail call below. It is emptied only before the last
		// case.
		StringBuffer errorMessage = new StringBuffer();
		
		/*
		 * TEST: XEAMS web server. Invalid destination. A failure is expected
		 */
		String serverName = StringDecoder.decode("");
		int port = 443;
		// Web cases build the destination by placing serverName between a decoded prefix and
		// suffix, and they use port 443.
		String dest = new StringBuilder(StringDecoder.decode("")).append(serverName).append(StringDecoder.decode("")).toString();
		try {
			// Expects sendMail to report the failure by returning false rather than by throwing.
			Assert.assertFalse( client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsWeb));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS web server. Valid destination. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 443;
		dest = new StringBuilder(StringDecoder.decode("")).append(serverName).append(StringDecoder.decode("")).toString();
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsWeb));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS web server. Valid destination. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 443;
		dest = new StringBuilder(StringDecoder.decode("")).append(serverName).append(StringDecoder.decode("")).toString();
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsWeb));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS web server. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 443;
		dest = new StringBuilder(StringDecoder.decode("")).append(serverName).append("").toString();
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsWeb));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS SMTP server. Valid destination. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 25;
		// SMTP cases use port 25 and take the destination as a whole decoded string instead of
		// building it from serverName.
		dest = StringDecoder.decode("");
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS SMTP server. Valid destination. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 25;
		dest = StringDecoder.decode("");
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		
		/*
		 * TEST: XEAMS SMTP server. Invalid destination. A failure is expected
		 */
		serverName = StringDecoder.decode("");
		port = 25;
		dest = StringDecoder.decode("");
		try {
			Assert.assertFalse(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(errorMessage.toString()).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
		// Empties the buffer, which was passed to all seven preceding calls, so the final case
		// starts with no text in it.
		errorMessage.setLength(0);
		
		/*
		 * TEST: XEAMS SMTP server. Success is expected
		 */
		serverName = StringDecoder.decode("");
		port = 25;
		dest = StringDecoder.decode("");
		try {
			Assert.assertTrue(client.sendMail(errorMessage, serverName, dest, port, WatchdogClient.WatchdogServerType.wst_XeamsSmtp));
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
	}
}
