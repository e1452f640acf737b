/*
 * Callback that receives the progress of a copy as a whole-number percentage.
 */
package com.velronia.delta;

public interface CopyCallback
{
	public void onProgress(int percent);
}
