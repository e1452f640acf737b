package com.velronia.logging;

public interface LineSink {
	public void writeLine(String s);
}
