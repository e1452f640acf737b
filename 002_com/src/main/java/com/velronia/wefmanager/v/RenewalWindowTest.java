package com.velronia.wefmanager.v;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RenewalWindowTest {

	/**
	 * Current time > the cutoff time of the day
	 */
	@Test
	public void testAfterCutoff() {
		Assert.assertTrue(new LicenseRenewal().isPastCutoff()); 
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
}
