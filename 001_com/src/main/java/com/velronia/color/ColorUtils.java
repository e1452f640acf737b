package com.velronia.color;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;

import unnamed.StringDecoder;

/**A utility class for performing color related operations */
public class ColorUtils {

	/**
	 * Brighten/darken a color.
	 * 
	 * @param rgb
	 * @param percentage
	 * @param lightenFlag
	 * @return
	 */
	public Color tint(String rgb, float percentage, boolean lightenFlag) {
		Color original;
		if ((original = parseColor(rgb)) == null) {
			return null;
		}
		return blend(original, percentage, lightenFlag);
	}

	/**
	 * Brighten/darken a color.
	 * 
	 * @param original
	 * @param percentage
	 * @param lightenFlag
	 * @return
	 */
	public Color blend(Color original, float percentage, boolean lightenFlag) {

		int red = original.getRed();
		int green = original.getGreen();
		int blue = original.getBlue();
		Color newColor;
		if (lightenFlag) {
			
			percentage = 1f - percentage;
			red += (int) ((255 - red) * percentage);
			green += (int) ((255 - green) * percentage);
			blue += (int) ((255 - blue) * percentage);
			if (red > 255) {
				red = 255;
			}
			if (green > 255) {
				green = 255;
			}
			if (blue > 255) {
				blue = 255;
			}
		} else {
			
			red = Math.round(Math.max(0, original.getRed() * percentage));
			green = Math.round(Math.max(0, original.getGreen() * percentage));
			blue = Math.round(Math.max(0, original.getBlue() * percentage));
		}
		
		int alpha = original.getAlpha();
		newColor = new Color(red, green, blue, alpha);
		return newColor;

	}

	public Color invert(Color color) {

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		return new Color(255 - red, 255 - green, 255 - blue);

	}

	/**
	 * Returns true if a dark color; false for a bright color
	 * 
	 * @param color
	 * @return
	 */
	public boolean isDark(Color color) {
		int total = color.getRed() + color.getGreen() + color.getBlue();
		if (total < 382) {
			return true;
		}
		return false;
	}

	/**
	 * Decode a color and return null if not valid.
	 * 
	 * @param color
	 * @return
	 */
	public Color parseColor(String color) {
		// if color is null, just return
		if (color == null || color.trim().length() == 0) {
			return null;
		}

		color = color.trim();

		// If the color starts with the prefix, remove it
		if (color.startsWith(StringDecoder.decode(""))) {
			color = color.substring(1);
		}
		try {
			String intValue = new Integer(Integer.parseInt(color, 16)).toString();

			return Color.decode(intValue.toLowerCase());
		} catch (Throwable t) {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(color).append(StringDecoder.decode(""))
					.append(t.getMessage()).toString());
		}
		return null;
	}

	/**
	 * Returns color in hex format
	 * 
	 * @param color
	 * @return
	 */
	public String toHex(Color color) {

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();

		return new StringBuilder(StringDecoder.decode("")).append(FileUtil2.pad(Integer.toHexString(red), 2, '0'))
				.append(FileUtil2.pad(Integer.toHexString(green), 2, '0'))
				.append(FileUtil2.pad(Integer.toHexString(blue), 2, '0')).toString();

	}

}
