package com.velronia.commons.progress;

import java.io.File;

/**
 * Told after each chunk of a file copy: the bytes copied so far, the size of the chunk, its number, and whether it was the last.
 */
public interface CopyProgressListener {

	void bytesCopiedSoFar(File source, long copiedSoFar, int chunkSize, int chunkNumber, boolean done);
}
