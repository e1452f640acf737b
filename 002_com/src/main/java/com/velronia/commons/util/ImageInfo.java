/*
 * Reads the size of the first image in a stream through the first ImageIO reader that recognises
 * it. setInput must come before check, and the getters stay at -1 until a check succeeds.
 */
package com.velronia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the width and height of an image from its header (any format ImageIO reads), without decoding the pixels.
 */
public class ImageInfo {
	private InputStream input;
	private int width = -1;
	private int height = -1;

	public void setInput(InputStream input) {
		this.input = input;
	}

	/**
	 * @return true if the input is an image whose size could be read
	 */
	public boolean check() throws IOException {
		// ImageIO gives null when no stream provider can wrap the input, which is reported as not
		// an image.
		ImageInputStream iis = ImageIO.createImageInputStream(input);
		if (iis == null) {
			return false;
		}
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return false;
			}
			ImageReader reader = readers.next();
			try {
				// Forward-only seeking with metadata ignored is enough to read the header sizes.
				reader.setInput(iis, true, true);
				// Index 0 is the first image; a multi-image file reports the size of that image
				// only.
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				return true;
			} finally {
				reader.dispose();
			}
		} finally {
			iis.close();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
