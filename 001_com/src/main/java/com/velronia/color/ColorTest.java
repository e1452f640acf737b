/*
 * Checks ColorUtils tint, toHex and parseColor against expected hex strings. It lightens one
 * decoded color at several strengths and darkens another. It checks that darkening a result by
 * factor 1 leaves it unchanged. It also checks that parseColor returns null for one input and
 * black and white for two others.
 */
package com.velronia.color;

import java.awt.Color;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ColorTest extends TestCase {

	public void testShadeSequence() {

		ColorUtils cu = new ColorUtils();
		String primary = StringDecoder.decode("");
		// In lighten mode the percentage is inverted, so 0.9 moves each channel 10 % toward 255
		// and 0.3 moves it 70 %.
		String pp1 = cu.toHex(cu.tint(primary, 0.9f, true));
		assertEquals(StringDecoder.decode(""), pp1);
		String pp5 = cu.toHex(cu.tint(primary, 0.5f, true));
		assertEquals(StringDecoder.decode(""), pp5);
		String pp7 = cu.toHex(cu.tint(primary, 0.3f, true));
		assertEquals(StringDecoder.decode(""), pp7);
		// Lightening by 1 moves channels by 1 - 1 = 0, and darkening by 1 multiplies them by 1, so
		// both leave the color as it was.
		String hp1 = cu.toHex(cu.tint(primary, 1f, true));
		String hpr = cu.toHex(cu.tint(hp1, 1f, false));
		assertEquals(hp1, hpr);

		// Lightening by 0 pushes every channel fully to 255, giving white; darkening white by 1
		// keeps it white.
		hp1 = cu.toHex(cu.tint(primary, 0f, true));
		hpr = cu.toHex(cu.tint(hp1, 1f, false));
		assertEquals(hp1, hpr);

		primary = StringDecoder.decode("");
		// Darkening multiplies each channel and rounds; for example, channel 200 at 0.8 becomes
		// 160.
		String tp5 = cu.toHex(cu.tint(primary, 0.5f, false));
		assertEquals(StringDecoder.decode(""), tp5);
		String hp8 = cu.toHex(cu.tint(primary, 0.8f, false));
		assertEquals(StringDecoder.decode(""), hp8);
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(primary).append(StringDecoder.decode("")).append(hp8)
				.toString());
		String tp9 = cu.toHex(cu.tint(primary, 0.9f, false));
		assertEquals(StringDecoder.decode(""), tp9);
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(primary).append(StringDecoder.decode("")).append(tp9)
				.toString());
	}

	public void testParseColor() {
		ColorUtils cu = new ColorUtils();

		assertNull(cu.parseColor(StringDecoder.decode("")));
		assertEquals(Color.BLACK, cu.parseColor(StringDecoder.decode("")));
		assertEquals(Color.WHITE, cu.parseColor(StringDecoder.decode("")));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
