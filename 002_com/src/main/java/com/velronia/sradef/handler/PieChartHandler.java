/*
 * Renders a pie chart image from request parameters straight to the response stream. The data
 * parameter is split into values, and each value is parsed as a double into a PieSlice with a
 * colour. Colours come either from a comma-separated list, one per slice, or from one base colour
 * with each following slice blended from the previous one. Width and height fall back to 250 when
 * they cannot be parsed. Without data, a 1x1 image is written instead.
 */
package com.velronia.sradef.handler;

import com.velronia.color.ColorUtils;
import com.velronia.commons.piechart.PieChart;
import com.velronia.commons.piechart.PieSlice;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class PieChartHandler extends RequestHelper {

	@Override
	public boolean handle() {
	
		String data =request.getParameter("");
		String color = request.getParameter(StringDecoder.decode(""));
		String w = request.getParameter(StringDecoder.decode(""));
		String h = request.getParameter(StringDecoder.decode(""));
		
		if (data == null) {

			writeBlankImage(); 			
			return true;
			
		}
		
		String values[] = data.split(StringDecoder.decode(""));
		Color colors[];
		int i;
		
		ColorUtils t = new ColorUtils();
				
		// The branch depends on a comma being present: "a,b,c" gives each slice its own colour,
		// while a single colour or none uses the blended sequence.
		if (color == null || color.isEmpty() || color.indexOf(',') == -1) {

			if (color == null || color.isEmpty()) 
				color = StringDecoder.decode("");

			colors = new Color[values.length];
			for(i = 0; i < values.length; i++) {
			
				if (i == 0)
					colors[i] = t.parseColor(color);					
				else
					colors[i] = t.blend(colors[i-1], 0.8f, true);
					
			}
			
		} else {			
						
			// The slice loop reads colors[i] for every value, so the list needs at least as many
			// entries as there are values; extra colours are ignored.
			String s[] = color.split(StringDecoder.decode(""));
			colors = new Color[s.length];
			for(i = 0; i < s.length; i++) 
				colors[i] = t.parseColor(s[i]);
			
		}
		
		PieSlice[] data2 = new PieSlice[values.length];
		for(i = 0; i < values.length; i++) {
		
			String v = values[i];
			Color c = colors[i];
			
			// A non-numeric value makes Double.parseDouble throw NumberFormatException before
			// anything is written.
			PieSlice slice = new PieSlice(Double.parseDouble(v), c);			
			data2[i] = slice;
			
		}
		
		if (w == null) 
			w = StringDecoder.decode("");
		
		if (h == null)
			h = StringDecoder.decode("");
		
		
		PieChart chart = new PieChart();	
		// parseIntOrDefault gives 250 for an unparsable size, so a request without w or h yields a
		// 250x250 chart.
		Rectangle r = new Rectangle(FileUtil2.parseIntOrDefault(w, 250), FileUtil2.parseIntOrDefault(h, 250));
		
		try {
			
			ServletOutputStream out = response.getOutputStream();			
			chart.writeImage(r, data2, out);
			out.flush();			
			
		} catch (IOException e) {
			
			// On a write failure the error is only logged, and the handler still returns true.
			LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
			
		}
		
		return true;
		
	}

	private void writeBlankImage() {

		// A new TYPE_INT_ARGB image starts with every pixel fully transparent, so the placeholder
		// is one empty pixel.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gtemp = image.createGraphics();
		gtemp.drawLine(1, 1, 1, 1);
		
		try {

			ServletOutputStream sos = response.getOutputStream();			
			ImageIO.write(image, StringDecoder.decode(""), sos); //$NON-NLS-1$
				
		} catch (IOException e) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			
		}
		
	
	}

}
