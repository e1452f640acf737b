/*
 * Writes a 1x1 ARGB image with one drawn oval to a stream; an IOException from ImageIO is
 * swallowed, so callers get no sign that the write failed.
 */
package com.velronia.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.MicroDrive;

public class PlaceholderImage {

	/**
	 * Write a 1x1 image to os
	 */
	public static void writeBlankImage(OutputStream os) {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		try {
			g2.drawOval(0, 0, 1, 1);
			ImageIO.write(image, MicroDrive.decode(""), os);
		} catch (IOException e) {
			// Write failures are ignored
		}	
	}

}
