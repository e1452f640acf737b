/*
 * Plain mutable holder for a name, a text value and an enabled flag.
 */
package com.velronia.commons.util.xml;

public class XmlEntry {
	private String value;
	private boolean enabled;
	private String name;

	public String getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public XmlEntry(String name, String value, boolean enabled) {
		super();
		this.name = name;
		this.value = value;
		this.enabled = enabled;
	}

	/**
	 * Leaves name and value null and enabled false until the setters fill them.
	 */
	public XmlEntry() {

	}

	public void setValue(String value) {
		this.value = value;
	}

}
