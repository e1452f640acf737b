/*
 * Plain holder pairing a string value with a display label; toString returns the value alone,
 * never the label.
 */
package com.velronia.commons.ldap;

/** Holds a value and a label. */
public class LdapEntry {	
	private String value;
	private String label;
	
	@Override
	public String toString(){
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}


}
