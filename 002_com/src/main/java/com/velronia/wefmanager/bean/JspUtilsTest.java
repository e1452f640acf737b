/*
 * Tests the package-private appendParam directly, building a parameter map by hand instead of a
 * servlet request.
 */
package com.velronia.wefmanager.bean;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class JspUtilsTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Raw Map and HashMap types are passed where Map<String, String[]> is expected, which is why
	 * the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testTransposeParamStringMapOfStringStringStringString() {
		JspUtils jspUtils = new JspUtils();
		String[] values = new String[1];
		Map map = new HashMap();
		values[0] = StringDecoder.decode("");
		map.put(StringDecoder.decode(""), values);
		String s =  jspUtils.appendParam(StringDecoder.decode(""), map, StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertEquals(StringDecoder.decode(""), s);
		
		// The same array is reused, so earlier entries see the new value too
		values[0] = StringDecoder.decode("");
		map.put(StringDecoder.decode(""), values);
		s = jspUtils.appendParam(StringDecoder.decode(""), map, StringDecoder.decode(""), StringDecoder.decode(""));			
		System.out.println(StringDecoder.decode(""));
	}
}
