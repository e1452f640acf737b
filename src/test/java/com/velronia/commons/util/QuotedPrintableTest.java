/*
 * Round-trips text holding an equals sign, a tab and a trailing space through QuotedPrintable's
 * encode and decode.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuotedPrintableTest {

	@Test
	public void decodesWhatItEncodes() throws Exception {
		// The 30 words bring the text to 206 characters (6 + 10×6 + 20×7), so the round trip also
		// covers any line breaking the encoder does.
		StringBuilder text = new StringBuilder("a=b\tc ");
		for (int i = 0; i < 30; i++)
			text.append("word").append(i).append(' ');
		String encoded = QuotedPrintable.encode(text.toString());

		assertTrue(encoded, encoded.contains("=3D"));
		assertEquals(text.toString(), QuotedPrintable.decode(encoded));
	}
}
