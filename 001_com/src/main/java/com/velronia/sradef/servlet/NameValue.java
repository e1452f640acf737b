/*
 * Carries one name and one value string as a single serializable object with public fields.
 */
package com.velronia.sradef.servlet;

import java.io.Serializable;

/**
 * Holds name value pair
 */
public class NameValue implements Serializable {

	static final long SERIAL_VERSION = 1280645236677248143L;

	public String name;
	public String value;
}
