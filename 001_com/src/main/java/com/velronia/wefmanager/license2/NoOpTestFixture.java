/*
 * Empty JUnit setup and teardown hooks with no tests.
 */
package com.velronia.wefmanager.license2;

import org.junit.After;
import org.junit.Before;

public class NoOpTestFixture {
	
	@After
	public void tearDown() throws Exception {
		
	}

	@Before
	public void setUp() throws Exception {
		
	}

}
