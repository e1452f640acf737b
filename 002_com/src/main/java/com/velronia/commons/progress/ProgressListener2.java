package com.velronia.commons.progress;

/**
 * Told the number of bytes read so far.
 */
public interface ProgressListener2 {

	void update(long bytesRead);
}
