/*
 * Holds one named setting: its name, its value kept as a string, and a short type code. The TYPE_
 * constants give codes 1 to 4, but setType accepts any short.
 */
package com.velronia.sradef.config;

public class ConfigParameter{
	public static final short TYPE_INT = 2;
	public static final short TYPE_LONG = 3;
	public static final short TYPE_BOOLEAN = 4;
	private String name;
	private String value;
	private short type;
	public static final short TYPE_STRING = 1;
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public void setType(short type) {
		this.type = type;
	}
	public short getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
