package com.velronia.commons.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * This class draws text on an image and prints the image to the console as ASCII art
 */
public class TextAsciiRenderer {

	public static void main(String[] args) {
		try {
			if(args.length>0) {
				renderText(args[0]);
			}else {
				renderText(StringDecoder.decode(""));
			}
		} catch (Throwable t) {
			// Too bad, couldn't print out the characters
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).append(StringDecoder.decode("")).append(t.getClass().getName()).toString());
		}
	}

	/**
	 * Draws the text on an image and prints every non-empty row of pixels
	 * as characters to the console
	 */
	public static void renderText(String text) {
		try {

			int WIDTH = 200, HEIGHT = 32;
			
			String name = StringDecoder.decode("");
			int fontSize = 20;

			// ---------------------------
			// Draw the image
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setFont(new Font(name, Font.PLAIN, fontSize));

			Graphics2D graphics = (Graphics2D) g;
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graphics.drawString(text, 6, 24);

			File outputFile = TempFileManager.getInstance().newTempFileDefault();
			ImageIO.write(image, StringDecoder.decode(""), outputFile);

			// ---------------------------
			// Convert the image to characters, one row of pixels per line
			for (int y = 0; y < HEIGHT; y++) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < WIDTH; x++) {

					if (image.getRGB(x, y) == -16777216) {
						sb.append(StringDecoder.decode(""));
					} else if (image.getRGB(x, y) == -1) {
						sb.append(StringDecoder.decode(""));
					} else {
						sb.append(StringDecoder.decode(""));
					}
				}
				if (sb.toString().trim().isEmpty())
					continue;
				
				
				// Print the row
				String sbx = sb.toString();
				sbx = FileUtil2.toRow(sbx);
				System.out.println(sbx);
			}

			outputFile.delete();

		} catch (Throwable t) {
			// Too bad, couldn't print out the characters
			System.err.println(t.getMessage());
		}

	}

}
