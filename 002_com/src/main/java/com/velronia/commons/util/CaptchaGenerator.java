package com.velronia.commons.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Generates a small image of random digits, optionally rotating individual characters.
 */
public class CaptchaGenerator {
	private static final SecureRandom RANDOM = new SecureRandom();

	private String text;

	public String nextDigit() {
		int n = (int) Math.round(RANDOM.nextDouble() * 9);
		return String.valueOf(n);
	}

	public void setText(String s) {
		text = s;
	}

	/**
	 * Rotate the string about the angle given. Angle is given in radians
	 */
	private void drawRotatedString(String str, Graphics2D g2d, float x, float y, double angle) {
		AffineTransform origXform = g2d.getTransform();
		// Rotate the text about its anchor point
		g2d.transform(AffineTransform.getRotateInstance(angle, x, y));
		g2d.drawString(str, x, y);
		g2d.setTransform(origXform);
	}

	public BufferedImage createImage() {
		// Creates a new buffered image.
		BufferedImage bufferedImage = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		StringBuffer buffer = new StringBuffer(10);

		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, 100, 30);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int count = 0;
		for (int i = 1; i < 5; i++) {
			drawNoise(g2d);
		}

		int x = 0;
		int y = 20;

		int integer = 0;
		String str = "";

		count = 1;
		for (int i = 1; i <= 5; i++) {
			// The nextDigit() function gives a random digit from 0 thru 9
			str = nextDigit();
			g2d.setColor(Color.black);

			// Set the random fonts
			g2d.setFont(randomFont());

			// Randomly decide whether to rotate the current character:
			// a random number of 0 or 1 is generated and the character is
			// rotated when it is 1
			FontMetrics m = g2d.getFontMetrics();
			int width = m.stringWidth(str);

			integer = (int) Math.round(Math.random() * 1);
			if (integer == 1) {
				// Draws the text rotated by a random angle
				// Need to convert the angle in to radians
				drawRotatedString(str, g2d, x + (10 - width / 2), 20, Math.toRadians(-randomAngle()));
			} else {
				// render the text with no rotation
				g2d.drawString(str, x, y);
			}
			buffer.append(str);

			count++;
			x += 20;
		}

		text = buffer.toString();
		return bufferedImage;
	}

	/**
	 * Picks one of a given number of styles of fonts
	 */
	public Font randomFont() {
		Vector<Font> fonts = new Vector<Font>(10);

		// Available font style Plain, Bold, Italic and BoldItalic.

		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));

		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD|Font.ITALIC, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 16));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.BOLD|Font.ITALIC, 18));
		fonts.add(new Font(StringDecoder.decode(""), Font.ITALIC, 20));

		// A random index into the vector is generated.
		int i = (int) Math.round((Math.random() * (fonts.size() - 1)));
		return fonts.get(i);
	}

	public String getText() {
		return text;
	}

	/**
	 * Draws some noise in the given image
	 */
	public void drawNoise(Graphics2D g2d) {
		int xPoints[] = new int[10];
		int yPoints[] = new int[10];

		int count = 0;
		for (int i = 0; i < xPoints.length;) {
			xPoints[i++] = (int) Math.round(Math.random() * 100);
			yPoints[count++] = (int) Math.round(Math.random() * 30);
		}

		g2d.setStroke(new BasicStroke(1));
		g2d.setColor(Color.lightGray);
		g2d.drawPolyline(xPoints, yPoints, xPoints.length);

	}

	public int randomAngle() {
		return (int) Math.abs(Math.round(Math.random() * 30));
	}
}
