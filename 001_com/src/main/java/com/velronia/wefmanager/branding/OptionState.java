/*
 * Plain holder for an option's label and its enabled and locked flags, with no rule tying them
 * together. Both flags start false and the label starts null.
 */
package com.velronia.wefmanager.branding;

public class OptionState {

	private String label;
	private boolean enabled;
	private boolean locked;

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	

}
