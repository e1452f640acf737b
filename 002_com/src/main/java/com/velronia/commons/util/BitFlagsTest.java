/*
 * Checks that BitUtils.setBits adds a mask's bits to a flag value and that BitUtils.clearBits
 * takes them out again, giving back the starting value.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

/**
 * Unit test class for {@link BitUtils}
 */
public class BitFlagsTest extends TestCase {

	public BitFlagsTest() {
	}

	int one = 1;
	int two = 2;
	int four = 4;
	int eight = 8;
	int sixteen = 16;
	int thirtyTwo = 32;
	int sixtyFour = 64;
	int oneTwentyEight = 128;
	int twoFiftySix = 256;

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testMaskRoundTrip() {
		int flags = one | two;
		// Starting from flags 3 (1|2) with mask 128, setting should give 131, and clearing 128
		// from 131 should give 3 again.
		int flags1 = BitUtils.setBits(flags, oneTwentyEight);
		int expected = one | oneTwentyEight | two;
		assertEquals(expected, flags1);

		// Clear the bit again
		int flags2 = BitUtils.clearBits(flags1, oneTwentyEight);
		assertEquals(flags, flags2);
	}

}
