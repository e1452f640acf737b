package com.velronia.wefmanager.access;

import com.velronia.common.config.XmlConfig;
import com.velronia.web.HttpClient;
import com.velronia.sradef.Launcher;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests token requests against a locally started server. The cookie returned by each
 * request is reused for the next one.
 */
public class UidTokenTest {

	private Map<String, String> newParams() {
		Map<String, String>postParams=new Hashtable<String, String>();
		postParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		return postParams;
	}
	
	String testValue;
	String key = "";
	
	/**
	 * Constructor
	 */
	public UidTokenTest() {
		testValue = "";
	}

	private String requestToken(Map<String, String> postParams) {
		HttpClient hc;
		if (token != null) {
			hc = new HttpClient(token);
		} else {
			hc = new HttpClient();
		}

		try {
			String xml = hc.fetchText(key, postParams);
			token = hc.getCookie();
			return xml;
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		return null;
	}

	
	@Test
	public void testAll() {
		// Create session token
		Assert.assertTrue(authenticate("", ""));
		assertParamPresent(StringDecoder.decode(""));
	
		testParamOmitted();
		assertContains("");
		testSessionParam();
		testMultipleParams();
		assertFilteredOut();
	}
	
	/**
	 * Tests the response values for multiple parameters.
	 */
	private void testMultipleParams() {
		Map<String, String> postParams;
		
		postParams=newParams();

		String clientKey=StringDecoder.decode("");
		postParams.put(clientKey,StringDecoder.decode(""));
		
		String key1=StringDecoder.decode("");
		postParams.put(key1, StringDecoder.decode(""));
		
		String key2=StringDecoder.decode("");
		postParams.put(key2, StringDecoder.decode(""));
		
		String clientChallenge="";
		postParams.put(StringDecoder.decode(""), clientChallenge);
		
		// send multiple parameters
		String xml=requestToken(postParams);
		
		XmlConfig cfg=new XmlConfig(xml);
		Assert.assertEquals(StringDecoder.decode(""), cfg.getValue(clientKey, StringDecoder.decode("")));
		
		postParams.put(key1, StringDecoder.decode(""));
		
		xml=requestToken(postParams);
		
		// Response value should now be blank
		cfg=new XmlConfig(xml);
		Assert.assertEquals("", cfg.getValue(StringDecoder.decode(""), StringDecoder.decode("")));
		
	}

	/**
	 * Tests that the test value is not in the response
	 */
	private void assertFilteredOut() {
		Map<String, String> postParams=newParams();
		
		postParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		postParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
 
		String xml=requestToken(postParams);

		Assert.assertFalse(xml.indexOf(testValue) > 0);
	}

	// Tests that the test value is in the response
	private void testSessionParam() {
		Map<String, String> postParams=newParams();
		
		String key1=StringDecoder.decode("");
		postParams.put(key1, StringDecoder.decode(""));
		String val1=StringDecoder.decode("");
		postParams.put(StringDecoder.decode(""), val1);
		postParams.put(StringDecoder.decode(""), testValue);

		String xml=requestToken(postParams);
		
		Assert.assertTrue(xml.indexOf(testValue) > 0);
	}

	// Tests that a value is in the first response and not in the second one
	private void testParamOmitted() {
		Map<String, String> postParams=newParams();
		
		String key1=StringDecoder.decode("");
		postParams.put(key1, StringDecoder.decode(""));
		String key2=StringDecoder.decode("");
		String val1 = StringDecoder.decode(""); 
		postParams.put(key2, val1);
		postParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		postParams.put(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String xml=requestToken(postParams);
		Assert.assertTrue(xml.indexOf(val1) > 0);
		
		postParams.put(key2, StringDecoder.decode(""));
		xml=requestToken(postParams);
		
		// confirm value is omitted
		Assert.assertFalse(xml.indexOf(val1) > 0);
	}

	private void assertParamPresent(String val1) {
		Map<String, String> postParams=newParams();
		
		String key1=StringDecoder.decode("");
		postParams.put(key1, StringDecoder.decode(""));
		
		String xml=requestToken(postParams);
		Assert.assertTrue(xml.indexOf(val1) > 0);
	}
	
	private void assertContains(String val1) {
		Map<String, String> postParams=newParams();
		
		String key1=StringDecoder.decode("");
		postParams.put(key1, StringDecoder.decode(""));
		
		String xml=requestToken(postParams);
		Assert.assertTrue(xml.indexOf(val1) > 0);
	}

	// Make sure server start running
	static boolean serverStarted=false;
	@Before
	public void setUp() throws Exception {

		// Start server, if it is not running
		if (!serverStarted) {
			Launcher.main(new String[] {});
			serverStarted=true;
		}
	}

	@After
	public void tearDown() throws Exception {
	}
	
	String token;
		
	// Returns true when the response value is blank, otherwise clears the stored token
	private boolean authenticate(String id, String password) {
		Map<String, String>postParams=newParams();
		
		postParams.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		postParams.put("uid", id);
		postParams.put("", password); 
		String xml=requestToken(postParams);
		
		XmlConfig cfg=new XmlConfig(xml);
		Assert.assertTrue(cfg.isLoaded());
		String token=cfg.getValue(StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertNotNull(token);
		if (token.equals("")) {
			return true;
		} else {
			this.token=null;
			return false;
		}
	}
}
