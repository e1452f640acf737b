package com.velronia.x.cache;

public interface StatusListener {

	public void report(int severity, String info);
	public void report(int code, int severity);

}
