/*
 * Writes test files of an exact byte size. It streams one reused 8 KB block through a buffered
 * stream, and when random bytes are asked for it refills that block before every write.
 */
package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Writes files of a given size for the transfer and file tests.
 */
public class ArbitraryFile {

	/**
	 * Writes a file of the given number of megabytes at the path: random bytes when random is set, else the bytes
	 * 0 to 255 over and over.
	 */
	public static void createFile(String path, double megabytes, boolean random) throws IOException {
		// The size is truncated to whole bytes: 1.5 MB gives 1,572,864 bytes, written as 192 full
		// blocks. A zero or negative size runs the loop no times and leaves an empty file.
		long size = (long) (megabytes * 1024 * 1024);
		byte[] block = new byte[8192];
		Random rnd = new Random();
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) i;
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		try {
			for (long written = 0; written < size; written += block.length) {
				if (random) {
					// The block is refilled before each write, so no two blocks repeat, and the 0
					// to 255 pattern set above is overwritten on the first pass.
					rnd.nextBytes(block);
				}
				// The last write is cut to what remains: 10,000 bytes go out as one 8192-byte
				// block followed by 1,808 bytes.
				out.write(block, 0, (int) Math.min(block.length, size - written));
			}
		} finally {
			// Closing in finally releases the file handle even when a write fails.
			out.close();
		}
	}

	/** Writes a file of the given number of megabytes, its bytes random. */
	public static void createFileFast(File file, double megabytes) throws IOException {
		createFile(file.getPath(), megabytes, true);
	}
}
