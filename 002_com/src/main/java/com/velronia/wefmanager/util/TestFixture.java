/*
 * JUnit test fixture whose per-test setup and teardown hooks do nothing.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Before;

public class TestFixture
{
	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

}
