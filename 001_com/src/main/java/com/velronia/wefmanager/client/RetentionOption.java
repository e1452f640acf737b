/*
 * Pairs a display label with a day count; combo boxes show the label.
 */
package com.velronia.wefmanager.client;

class RetentionOption {
	int days;
	private String label;
	@Override
	public String toString() { return label;}
	RetentionOption(String label, int days) {
		this.label = label;
		this.days = days;
	}
}
