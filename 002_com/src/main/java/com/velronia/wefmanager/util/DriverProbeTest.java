/*
 * Checks that DriverProbe.probeDriverLevel loads at least one of its two candidate classes, so the
 * test fails only when it returns 0.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DriverProbeTest {

	@After
	public void tearDown() throws Exception {

	}

	@Before
	public void setUp() throws Exception {

	}

	@Test
	public void testProbeReturnsPositive(){
		DriverProbe tested = new DriverProbe();
		int result = tested.probeDriverLevel();
		Assert.assertTrue(result > 0);
	}
	
}
