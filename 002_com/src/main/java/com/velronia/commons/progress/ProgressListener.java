package com.velronia.commons.progress;

/**
 * Told how far a worker (one of several threads) has come, in percent.
 */
public interface ProgressListener {

	void onProgress(int threadNumber, int percentage);

	void onStatus(int threadNumber, String status);
}
