package com.velronia.chart;

import com.velronia.logging.Logger2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.MicroDrive;

public class PieChart {
	protected int marginX = 0;
	protected int marginY = 0;
	private static final String LOG_TAG = "PieChart";
	
	public PieChart(){
	}
	 
	protected void drawOverlay(Graphics2D g2, Rectangle bounds){
	}
	
	/**
	 * Write the chart image to os
	 * @return false if the image could not be written
	 */
	public boolean writeImage(Rectangle bounds, PieSlice[] slices, OutputStream os) {
		BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		try {
			drawPie(g2, bounds, slices);
			ImageIO.write(image, MicroDrive.decode(""), os);
			return true;
		} catch (IOException e) {
			Logger2.log(10000, LOG_TAG, MicroDrive.decode("") + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Draw a piechart of the given slices to g2
	 */
	protected void drawPie(Graphics2D g2, Rectangle bounds, PieSlice[] slices) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Sum all data slices
		double total = 0.0D;
		for(int i=0, n=slices.length; i< n; i++){
			final PieSlice slice = slices[i]; 
			total += slice.value;
		}

		int startAngle=0;
		double arcTotal=0.0D;
		int arcAngle;
		for(int i=0, n= slices.length; i< n; i++){
			// Compute the start angle from the slices drawn so far
			startAngle = (int)(arcTotal * 360 / total);
			
			// Size of the arc for the current data value
			arcAngle = (int)(slices[i].value * 360 / total);
			
			// Set the color
			g2.setColor(slices[i].color);
		
			// Fill the arc
			g2.fillArc(bounds.x, bounds.y, bounds.width- this.marginX, bounds.height - this.marginY, startAngle, arcAngle);
			
			// Add this slice to the running total
			arcTotal += slices[i].value;
		}
		
		drawOverlay(g2, bounds);
	}
}
