/*
 * Checks that IntList sorts its values and finds them by index.
 */
package com.velronia.commons.store2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntListTest {

	@Test
	public void sortsAndFindsValues() {
		IntList list = new IntList();
		for (int v : new int[] { 42, 7, 19, 3, 88 })
			list.add(v);
		list.sort();

		assertEquals(5, list.size());
		assertEquals(3, list.get(0));
		assertEquals(88, list.get(4));
		// After sorting the values are 3, 7, 19, 42, 88, so 19 sits at index 2 for both
		// searchIndex and indexOf.
		assertEquals(2, list.searchIndex(19, true));
		assertEquals(2, list.indexOf(19));
	}
}
