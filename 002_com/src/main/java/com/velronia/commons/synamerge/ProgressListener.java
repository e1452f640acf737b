/*
 * Declares a single callback, onProgress, that receives one int argument.
 */
package com.velronia.commons.synamerge;

public interface ProgressListener {
	void onProgress(int i);
}
