/*
 * Name and enabled flag shared by provider classes, whose constructors assign these protected
 * fields directly.
 */
package com.velronia.wefmanager.antivirus;

public class AbstractAvProvider {
	protected 	String name;
	protected boolean enabled;
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getName() {
		return name;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setName(String name) {
		this.name = name;
	}
}
