package com.velronia.net.server;

public interface LogWriter {
	public void writeError(String msg);
	public void writeInfo(String msg);
}
