package com.velronia.wefmanager.handler.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.BootLoader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AdminWebServiceTest {
	
	/**
	 * Session cookie from the last request; null until one is received
	 * or after a failed login.
	 */
	String m_lastSessionCookie;
	
	String m_servletPath = "";

	@Before
	public void setUp() throws Exception {
		
		if (!m_bootLoaded){
			BootLoader.main(new String[0]);
			m_bootLoaded = true;  // Just to avoid loading again and again
		}
	}
	static boolean m_bootLoaded  = false;

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testHandle() {

		assertTrue(loginAs("", "") == true);
		
		assertResponseContains(StringDecoder.decode(""));
		
		// Request a new folder to be added. 
		
		testFolderAccess();

		assertResponseHasText("");

		assertExpectedTextPresent();
		
		testParseResponse();
		
		assertExpectedTextAbsent();
		
	}
	
	/*
	 * 
	 * Send the parameters to the other end and get back an XML in return.
	 * We open this XML and see if it has certain attributes set. 
	 * 
	 */
	private void testParseResponse(){

		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""),StringDecoder.decode(""));
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		m.put(StringDecoder.decode(""), "");
		
		String sXml =  sendParams(m);
		XmlConfig xc = new XmlConfig(sXml);
		assertEquals(StringDecoder.decode(""),  xc.getAttribute2(StringDecoder.decode(""), StringDecoder.decode("")));
		
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));

		sXml =  sendParams(m);
		xc = new XmlConfig(sXml);
		assertEquals("", xc.getAttribute2(StringDecoder.decode(""), StringDecoder.decode("")));
		
	}
	
	private boolean loginAs(String u, String p){
		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""),StringDecoder.decode(""));
		m.put("uid", u);
		m.put("", p);

		String sXml = sendParams(m);
		XmlConfig xc = new XmlConfig(sXml);
		assertTrue(xc.isLoaded());
		
		String sResultCode = xc.getAttribute2(StringDecoder.decode(""), StringDecoder.decode(""));
		assertNotNull(sResultCode);
		
		// Forget the session cookie when the login fails
		if (sResultCode.equals("")){
			return true;
		}else{
			m_lastSessionCookie = null;
			return false;
		}
	}
	
	
	private void assertExpectedTextAbsent(){
		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""),StringDecoder.decode(""));
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));

		boolean bResponseFound = sendParams(m).indexOf(m_expectedText) > 0;
		assertFalse(bResponseFound);
				
		
	}
	private void assertExpectedTextPresent(){

		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""),StringDecoder.decode(""));
		String sFn =StringDecoder.decode("");
		m.put(StringDecoder.decode(""), sFn);
		
		m.put(StringDecoder.decode(""), m_expectedText);
		
		boolean bResponseFound = sendParams(m).indexOf(m_expectedText) > 0;
		assertTrue(bResponseFound);
				
	}
	
	private Map<String,String> newParamMap(){
		Map<String,String> m = new Hashtable<String,String>();
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		return m;		
	}
	
	/**
	 * Sends a folder request and checks that the response lists the folder,
	 * then sends it again with another action and checks that it is gone.
	 */
	private void testFolderAccess(){

		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""),StringDecoder.decode(""));
		String sFn = StringDecoder.decode("");
		m.put(StringDecoder.decode(""), sFn);
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		
		boolean bResponseFound = sendParams(m).indexOf(sFn) > 0;
		assertTrue(bResponseFound);
				
		// Now delete that folder 
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		bResponseFound = sendParams(m).indexOf(sFn) > 0;
		assertFalse(bResponseFound);
	}


	/**
	 * Send a set of parameters to the servlet. 
	 * 
	 * If we have already logged in, i.e., sending this request
	 * after a login request, then the last Session ID  is sent in the request.
	 * Otherwise, we create a new Http connection and send in.
	 * 
	 * @return Response as string.
	 */
	private String sendParams(Map<String,String> m){
		String sData = null;

		HttpClient hc;
		if (m_lastSessionCookie != null){
			hc = new HttpClient(m_lastSessionCookie);
		}else{
			hc = new HttpClient();
		}
		
		try {
			sData = hc.fetchString(m_servletPath, m);
			m_lastSessionCookie = hc.getCookie();
			
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
		return sData;
		
	}
	
	private void assertResponseHasText(String sText){
		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		boolean bResponseFound = sendParams(m).indexOf(sText) > 0;
		assertTrue(bResponseFound);					
	}

	private void assertResponseContains(String sText){
		Map<String,String> m = newParamMap();
		m.put(StringDecoder.decode(""), StringDecoder.decode(""));
		assertTrue(sendParams(m).indexOf(sText) > 0);
		
	}
	
	String m_expectedText = "";
	
}
