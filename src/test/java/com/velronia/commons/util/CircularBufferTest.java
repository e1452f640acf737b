/*
 * Checks that CircularBuffer keeps only its newest entries and can grow without losing them.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircularBufferTest {

	@Test
	public void keepsTheNewestEntriesAndGrows() throws Exception {
		CircularBuffer<String> buffer = new CircularBuffer<String>(3);
		for (int i = 1; i <= 5; i++)
			buffer.add("" + i);

		// With room for 3, five adds keep "3", "4", "5", and get(0) is the oldest of them.
		assertEquals(3, buffer.size());
		assertEquals("3", buffer.get(0));
		assertEquals("5", buffer.getLast());

		// Growing to 4 keeps the three entries, so the next add fills the new slot without
		// dropping "3".
		buffer.resize(4);
		buffer.add("6");
		assertEquals(4, buffer.size());
		assertEquals("3", buffer.get(0));
		assertEquals("6", buffer.get(3));
	}
}
