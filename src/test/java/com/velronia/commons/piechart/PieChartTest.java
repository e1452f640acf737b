/*
 * Draws two slices with weights 1 and 3 into a 200 by 200 image and checks their areas and where
 * they lie.
 */
package com.velronia.commons.piechart;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The chart job (PieChartHandler): each slice takes its share of the circle, in its colour. */
public class PieChartTest {

	@Test
	public void slicesTakeTheirShare() {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		new PieChart().drawSlices(image.createGraphics(), new Rectangle(200, 200),
				new PieSlice[] { new PieSlice(1, Color.RED), new PieSlice(3, Color.BLUE) });
		int red = 0, blue = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (rgb == 0xff0000) red++;
				if (rgb == 0x0000ff) blue++;
			}
		// Weights 1 and 3 should give blue three times the pixels of red, within 0.1. Edge pixels
		// of mixed colour count for neither.
		assertEquals(3.0, (double) blue / red, 0.1);
		// (150, 60) lies in the upper right and (50, 140) in the lower left, so the red slice
		// covers the former and the blue the latter.
		assertEquals(0xff0000, image.getRGB(150, 60) & 0xffffff);
		assertEquals(0x0000ff, image.getRGB(50, 140) & 0xffffff);
	}
}
