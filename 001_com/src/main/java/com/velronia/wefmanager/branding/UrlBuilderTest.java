/*
 * JUnit test of UrlBuilder.buildUrl: it builds a one-entry parameter map and checks the URL built
 * from it against a fixed expected string. It then writes a new value into the same array and
 * calls buildUrl again without asserting on the result.
 */
package com.velronia.wefmanager.branding;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UrlBuilderTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testBuildUrl() {
		UrlBuilder builder = new UrlBuilder();
		Map<String,String[]> map = new HashMap<String,String[]>();
		String[] values = new String[1];
		values[0] = unnamed.D.k("");
		map.put(unnamed.D.k(""), values);
		String result = builder.buildUrl(unnamed.D.k(""), map, unnamed.D.k(""), unnamed.D.k(""));
		Assert.assertEquals(unnamed.D.k(""), result);
		
		// This writes into the array instance already stored in the map, so the first entry sees
		// the new value as well.
		values[0] = unnamed.D.k("");
		map.put(unnamed.D.k(""), values);
		builder.buildUrl(unnamed.D.k(""), map, unnamed.D.k(""), unnamed.D.k(""));
		System.out.println(unnamed.D.k(""));
	}

	@After
	public void tearDown() throws Exception {
	}

}
