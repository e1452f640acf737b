package com.velronia.udpft;

public interface TransferMonitor {

	public void setOffset(long newOffset);
	public void setLimit(long newLimit);
	public void start();
	public void addBytes(long bytesSent);
	public boolean isCancelled();
	public void setState(int state);
	public void setInterval(long newElapsed);
	public void finish();
	public void addElapsed(long newElapsed);
	public void setBytesSent(long bytesSent);
}
