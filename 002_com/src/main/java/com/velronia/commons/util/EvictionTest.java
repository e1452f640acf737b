package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Unit test class for {@link CircularBuffer}
 */
public class EvictionTest extends TestCase {

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/** Fills the buffer past its capacity, then resizes it and fills it again */
	public void testEviction() {
		int EXPECTED = 10;
		final int CAPACITY_1 = 10;
		final int INITIAL_START = 1;
		final int FINAL_END = 12;

		final int CAPACITY_2 = 12;
		final int NEOV2 = 2;
		CircularBuffer<String> sb = null;
		try {

			sb = new CircularBuffer<String>(CAPACITY_1);
			int n = INITIAL_START;
			for (int i=INITIAL_START; i<=FINAL_END; i++)
				sb.add ((n++) + "");

			assertEquals (EXPECTED, sb.toArray().length);
			assertEquals (StringDecoder.decode(""), sb.get(0));

			// Now evict!
			sb.add (StringDecoder.decode(""));
			assertEquals (StringDecoder.decode(""), sb.get(0));

			// Now resize
			final int ISC = FINAL_END + 1;
			sb.resize (CAPACITY_2);
			n = ISC;
			for (int i=ISC; i<ISC+NEOV2; i++) {
				sb.add ((n++) + "");
			}

			EXPECTED = CAPACITY_2;
			assertEquals (EXPECTED, sb.toArray().length);

		} catch (InvalidInputException e) {
			fail (e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
}
