/*
 * Receives status text with a severity, and progress reports with a code.
 */
package com.velronia.commons.progress;

public interface ProgressListener {

	public void onStatus(int severity, String info);
	public void onProgress(int code, int severity);

}
