package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Serializable description of one file filter: a display label, an on/off flag and the extensions
 * it covers.
 */
public class FilterSettings implements Serializable {
	private String label;
	private boolean enabled;
	private String extensions[];
	
	/**
	 * Keeps the caller's array itself, so later changes to it show through getExtensions.
	 */
	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}
	public String getLabel() {
		return label;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String[] getExtensions() {
		return extensions;
	}
}
