/*
 * Callback told how many bytes of a file or directory have been copied against the expected size.
 */
package com.velronia.commons.progress;

import java.io.File;

public interface CopyProgressListener {

	boolean bytesCopiedSoFar(File file, long expectedSize, long actualSize, int responseCode, boolean isDir);

}
