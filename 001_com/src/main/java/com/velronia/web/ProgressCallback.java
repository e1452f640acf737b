/*
 * Polled after each chunk is written; returning false stops the download.
 */
package com.velronia.web;

public interface ProgressCallback {

	boolean shouldContinue(long totalSize, long bytesRead, int cycleSize);

}
