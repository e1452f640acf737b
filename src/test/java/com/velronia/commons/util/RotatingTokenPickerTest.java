/*
 * Checks that RotatingTokenPicker keeps a separate cursor for each name over its split token list
 * and wraps after the last token.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotatingTokenPickerTest {

	@Test
	public void handsOutTheTokensOfEachNameInTurn() {
		RotatingTokenPicker picker = RotatingTokenPicker.getInstance();

		assertEquals("a", picker.nextToken("host1", "a,b,c", ","));
		assertEquals("b", picker.nextToken("host1", "a,b,c", ","));
		// A second name starts at its own first token and leaves the first name's cursor alone;
		// that cursor goes on to c and then wraps to a.
		assertEquals("x", picker.nextToken("host2", "x;y", ";"));
		assertEquals("c", picker.nextToken("host1", "a,b,c", ","));
		assertEquals("a", picker.nextToken("host1", "a,b,c", ","));
		// A list with no separator in it is a single token, returned every time.
		assertEquals("only", picker.nextToken("host3", "only", ","));
	}
}
