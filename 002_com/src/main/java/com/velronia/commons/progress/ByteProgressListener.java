package com.velronia.commons.progress;

/**
 * Told how many bytes of a copy are done; total is -1 where the size isn't known.
 */
public interface ByteProgressListener {

	void onProgress(long total, long done);

	void update(long total, long done);
}
