/*
 * Callback reporting a scanned chunk by its begin position, end position and hash.
 */
package com.velronia.delta;

public interface ScanCallback
{
	public void onChunkEvent(int aBegin, int anEnd, int aHash);
}
