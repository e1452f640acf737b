package com.velronia.commons.util;

import junit.framework.TestCase;

/**
 * Tests for PropertiesFile
 */
public class PropertiesFileTest extends TestCase {
	
	public void testLookup() {
		PropertiesFile p = new PropertiesFile();
		p.loadIfPresent();
		
		String s = p.getProperty(unnamed.M.B(""));
		assertNull(s);
		
		p.setProperty(unnamed.M.B(""), unnamed.M.B(""), true);
		s = p.getProperty(unnamed.M.B(""));
		assertEquals(unnamed.M.B(""), s);
		
		String t = System.getProperty(unnamed.M.B(""));
		assertEquals(unnamed.M.B(""), t);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	/**
	 * Want to assure that if a system property is found, we not torch it
	 */
	public void testSystemProperty() {
		PropertiesFile p = new PropertiesFile();
		System.setProperty(unnamed.M.B(""), unnamed.M.B(""));
		p.loadIfPresent();
		
		// Modify system property
		System.setProperty(unnamed.M.B(""), unnamed.M.B(""));

		// Make sure reload if changed returns false - the reload shouldn't happen at all. 
		boolean b = p.reloadIfChanged();
		assertFalse(b);
		assertEquals(unnamed.M.B(""), System.getProperty(unnamed.M.B("")));
		assertEquals(unnamed.M.B(""), System.getProperty(unnamed.M.B("")));
		System.out.println(unnamed.M.B("") + p.getTimestampText());
	}
}
