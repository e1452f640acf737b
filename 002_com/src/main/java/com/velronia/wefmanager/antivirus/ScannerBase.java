/*
 * Holds the display name and enabled flag shared by the scanner classes, which assign them in
 * their constructors or through these setters.
 */
package com.velronia.wefmanager.antivirus;

public class ScannerBase {

    protected String name;
    protected boolean enabled;
	public boolean isEnabled() {
		return enabled;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getName() {
		return name;
	}
    
    
}
