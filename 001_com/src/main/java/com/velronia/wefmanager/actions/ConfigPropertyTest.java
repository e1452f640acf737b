/*
 * Unit test that asks PaymentCheckout.isGrandfatheredCustomer for its answer twice, first while a
 * system property is set and again after that property is removed from the system properties, and
 * expects false both times.
 */
package com.velronia.wefmanager.actions;

import static unnamed.StringDecoder.decode;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigPropertyTest {

	@Test
	public void testLicenseCheckWithoutProperty() {
		PaymentCheckout checkout = new PaymentCheckout();
        System.setProperty(decode(""), decode(""));

		Assert.assertFalse(checkout.isGrandfatheredCustomer());	// assert not grandfathered
	
		System.getProperties().remove(decode(""));	// remove any existing property
		Assert.assertFalse(checkout.isGrandfatheredCustomer());	// Still should be false, not NullPointer
		
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
