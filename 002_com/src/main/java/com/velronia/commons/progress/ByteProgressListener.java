package com.velronia.commons.progress;

/**
 * Told how many bytes of a copy are done; total is -1 when it is not known.
 */
public interface ByteProgressListener {

	void onProgress(long total, long done);

	void update(long total, long done);
}
