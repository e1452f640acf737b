/*
 * Declares callbacks to seek or skip in int and long forms, to set a file, length, counts and
 * block size, and to close.
 */
package com.velronia.commons.synamerge;

import java.io.File;

public interface SyncListener {

	void seekTo(long p);

	void seekTo(int p);

	void skip(long size);

	void skip(int size);

	void setLength(long length);

	void setFile(File f);

	void close();

	void setCount(int totalCheckumBlocks);

	void setBlockSize(int blockSize);

	void setMatchCount(int matchCount);
}
