/*
 * A mutable name and value pair; toString calls value.toString, so a null value makes it throw
 * NullPointerException.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

class NamedValue {
	private String name;
	private Object value;

	NamedValue(String n, Object value) {
		this.name = n;
		this.value = value;
	}

	void setValue(Object value) {
		this.value = value;
	}

	void setName(String name) {
		this.name = name;
	}

	Object getValue() {
		return value;
	}

	String getName() {
		return name;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + this.name + StringDecoder.decode("") + this.value.toString();
	}
}
