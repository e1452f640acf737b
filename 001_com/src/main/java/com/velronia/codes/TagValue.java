package com.velronia.codes;

/**
 * Stores a name together with a short number
 */
public class TagValue {
    
	private short port;
	private String name;
	
	public short getPort() {
		return port;
	}

	public TagValue(String name, int value) {
		this.name = name;
		this.port = (short) value;
	}

	public String getName() {
		return name;
	}
    
}
