/*
 * Writes a 1×1 ARGB image through ImageIO to the given stream, for requests that have nothing to
 * chart.
 */
package com.velronia.commons.piechart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class EmptyImageWriter {

	/**
	 * Write an image for empty request 
	 */
	public static void writeBlankImage(OutputStream out){
		BufferedImage bi = new BufferedImage(1,1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		try {
			g2d.drawOval(0,0,1,1);
			// Write failures are swallowed, so the caller sees no error.
			ImageIO.write(bi, unnamed.M.B(""), out);
		} catch (IOException e) {}
	}
}
