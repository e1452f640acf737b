/*
 * JUnit 3 base whose setUp and tearDown only delegate, and whose testDefaults is empty and always
 * passes.
 */
package com.velronia.letsencrypt;

import junit.framework.TestCase;

public class LetsEncryptTestBase extends TestCase {

	public void testDefaults() {
	}
			
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
