package com.velronia.commons.listener;

/**
 * Told how far a task has come, in percent.
 */
public interface ProgressListener {

	void updateProgress(int step, int percentage);
}
