/*
 * Progress contract for a transfer: setters and accumulators for bytes, offset, limit and elapsed
 * time, plus pause, reset, state and a running query.
 */
package com.velronia.udpft;

public interface TransferMonitor {

	public void setOffset(long newOffset);
	public void setLimit(long newLimit);
	public void pause();
	public void addBytes(long bytesSent);
	public boolean isRunning();
	public void setState(int state);
	public void setInterval(long newElapsed);
	public void reset();
	public void addElapsed(long newElapsed);
	public void setBytes(long bytesSent);
}
