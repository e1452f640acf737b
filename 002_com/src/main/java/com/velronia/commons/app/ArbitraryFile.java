package com.velronia.commons.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes files of a given size with arbitrary content.
 */
public class ArbitraryFile {

	/** Writes a file of the given size in kilobytes, its bytes a repeated pattern. */
	public static void createFileFast(File file, double sizeKb) throws IOException {
		byte[] block = new byte[1024];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) ('a' + i % 26);
		}
		long remaining = (long) (sizeKb * 1024);
		try (OutputStream out = new FileOutputStream(file)) {
			while (remaining > 0) {
				int n = (int) Math.min(block.length, remaining);
				out.write(block, 0, n);
				remaining -= n;
			}
		}
	}
}
