package com.velronia.commons.progress;

import java.io.File;

/**
 * Told after each chunk of a file copy, and once more when it is done.
 */
public interface CopyProgressListener {

	/**
	 * @return false to stop the copy
	 */
	boolean bytesCopiedSoFar(File file, long total, long bytesInLastChunk, int chunks, boolean done);
}
