/*
 * Serializable label with visible and enabled flags.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ToggleState implements Serializable {
	private String label;
	private boolean enabled;
	private boolean visible;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	/**
	 * Reads the flag that setEnabled writes; there is no separate selected field and no isEnabled
	 * getter.
	 */
	public boolean isSelected() {
		return enabled;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}
