/*
 * Draws slices as filled arcs in proportion to their values and writes the result as an image.
 * Subclasses can shrink the pie with the margins or draw extra marks in drawDecorations.
 */
package com.velronia.commons.piechart;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PieChart {
	private static final String LOG_TAG = "PieChart";
	protected int verticalMargin = 0;
	protected int horizontalMargin = 0;
	public PieChart(){
	}

	public boolean writeImage(Rectangle bounds,  PieSlice[] slices, OutputStream out){
		BufferedImage bi = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		try {
			drawSlices(g2d, bounds, slices);
			ImageIO.write(bi, unnamed.M.B(""), out);
		} catch (IOException e) {
			LoggingFW.log(10000, LOG_TAG, unnamed.M.B("") + e.getMessage());
			// Failures are logged and reported by returning false instead of throwing.
			return false;
		}
		return true;
	}

	protected void drawSlices( Graphics2D g, Rectangle bounds, PieSlice[] slices){
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double total = 0.0D; 
		for (int k =0; k < slices.length ; k++) total += slices[k].value;
		double now = 0.0;
		int angle = 0;
		int stAngle = 0;
		for (int k =0; k < slices.length ; k++){
			// Start and extent are cut to whole degrees, so values 1 and 2 give arcs (0,120) and
			// (120,240). The cut can leave a few degrees unfilled. If all values are zero, the
			// quotients are NaN, the cast turns them to 0, and nothing is filled.
			stAngle = (int)(now*360/total);
			angle = (int)(slices[k].value*360/total);
			g.setColor( slices[k].color);
			// The margins reduce only the width and height; the top-left corner stays at bounds.x,
			// bounds.y.
			g.fillArc(bounds.x, bounds.y, bounds.width - horizontalMargin, bounds.height - verticalMargin, stAngle, angle);
			now += slices[k].value;
		}
		drawDecorations(g, bounds);
	}
	
	// Hook for subclasses to draw on top of the slices.
	protected void drawDecorations( Graphics2D g, Rectangle bounds){
	}


}
