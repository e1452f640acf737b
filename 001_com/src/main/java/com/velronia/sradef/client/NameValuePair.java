/*
 * Mutable holder for one form field's name and value, which FormEncoder.encodeParams URL-encodes
 * into a request body.
 */
package com.velronia.sradef.client;

public class NameValuePair {
	
	private String value;
	private String name;
	public void setName(String name) {
		this.name = name;
	}

	public NameValuePair (String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value  = value;
	}

}
