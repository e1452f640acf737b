package com.velronia.commons.progress;

/**
 * Told how many bytes have been read so far.
 */
public interface ProgressListener2 {

	void update(long bytesRead);
}
