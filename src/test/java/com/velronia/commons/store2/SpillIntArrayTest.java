/*
 * Fills SpillIntArray with 100 values, overwrites one, and checks size, get and indexOf while it
 * stays below the spill threshold.
 */
package com.velronia.commons.store2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * main's first line reads FileUtil2, whose initialiser stops at a hidden system property; spilling past the
 * threshold stops at the hidden temporary-file prefix. The array below the threshold works here.
 */
public class SpillIntArrayTest {

	@Test
	public void storesAndFindsValues() {
		SpillIntArray array = new SpillIntArray();
		for (int i = 0; i < 100; i++)
			array.add(i * 2);
		array.set(99, 1000);

		assertEquals(100, array.size());
		assertEquals(10, array.get(5));
		// Values are i * 2, so 42 is at index 21 and 10 at index 5. Index 99 now holds 1000, and
		// the odd value 5 is absent, giving -1.
		assertEquals(21, array.indexOf(42));
		assertEquals(99, array.indexOf(1000));
		assertEquals(-1, array.indexOf(5));
	}
}
