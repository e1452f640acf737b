/*
 * Unit test that runs three fixed inputs through the shared ScannerNameFormatter's
 * collapseWhitespace and checks each output against an expected string. setUp and tearDown do
 * nothing.
 */
package com.velronia.wefmanager.attachments;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScannerNameTest {

	@After
	public void tearDown() throws Exception {
	
	}

	@Before
	public void setUp() throws Exception {
	
	}

	@Test
	public void testScannerNames(){
		// Each case asserts exact string equality; a null result would throw NullPointerException
		// instead of producing an assertion failure.
		final String origin1 = unnamed.D.k("");
		final String result1 = ScannerNameFormatter.getInstance().collapseWhitespace(origin1);
		Assert.assertTrue(unnamed.D.k(""), result1.equals(unnamed.D.k("")));
		
		final String origin2 = unnamed.D.k("");
		final String result2 = ScannerNameFormatter.getInstance().collapseWhitespace(origin2);
		Assert.assertTrue(unnamed.D.k(""), result2.equals(unnamed.D.k("")));
		
		final String origin3 = unnamed.D.k("");
		final String result3 = ScannerNameFormatter.getInstance().collapseWhitespace(origin3);
		Assert.assertTrue(unnamed.D.k(""), result3.equals(unnamed.D.k("")));
	}
}
