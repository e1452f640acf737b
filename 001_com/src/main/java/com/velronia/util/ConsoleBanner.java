package com.velronia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * <p>
 * Renders a text banner to the console by drawing the text onto an image and
 * printing one character per pixel.
 *
 */
public class ConsoleBanner {

	public static void renderToConsole(String text) {
		try {
			int bgColor;
			int fontSize;
			int height;
			int width;
			BufferedImage image;

			// 1. Create a BufferedImage to draw on
			width = 200;
			height = 32; // Adjust height as needed for your desired number of rows
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			fontSize = 20;
			Font font = new Font(StringDecoder.decode(""), Font.PLAIN, fontSize);
			g.setFont(font);

			// Optional: Enable antialiasing for smoother text
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// 2. Draw the text onto the image
			g2d.drawString(text, 6, height - 8); // Adjust position as needed
			File file = TempFileManager.getInstance().createDefaultTempFile();
			ImageIO.write(image, StringDecoder.decode(""), file);

			// 3. Read the image pixels and translate them into console output
			for (int y = 0; y < height; y++) {
				StringBuilder line = new StringBuilder();
				for (int x = 0; x < width; x++) {
					bgColor = image.getRGB(x, y);

					// You might want to use a different threshold or color analysis depending on
					// your desired output
					if (bgColor == Color.BLACK.getRGB()) {
						line.append(StringDecoder.decode(""));
					} else if (bgColor == Color.WHITE.getRGB()) {
						line.append(StringDecoder.decode(""));
					} else {
						line.append(StringDecoder.decode(""));
					}

				}
				if (!line.toString().trim().isEmpty()) { // Only print non-empty lines
					String out = line.toString();
					out = FileUtils.formatForConsole(out);
					System.out.println(out);
				}
			}
			file.delete();
		} catch (Throwable t) {
			System.err.println(t.getMessage());
		}
	}

	/**
	 * <p>
	 * Writes the first argument, or a default text, to the console.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				renderToConsole((args[0]));
			} else {
				renderToConsole(StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			System.out.println(StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getClass().getName());
		}
	}
}
