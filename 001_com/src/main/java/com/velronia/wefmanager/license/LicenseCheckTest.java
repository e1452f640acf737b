/*
 * Checks with JUnit that LicenseManager reports being past the renewal hour, so the result depends
 * on the time the test runs.
 */
package com.velronia.wefmanager.license;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LicenseCheckTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testAfterRenewalHour() {
		LicenseManager manager = new LicenseManager();
		Assert.assertTrue(manager.isAfterRenewalHour());
	}
}
