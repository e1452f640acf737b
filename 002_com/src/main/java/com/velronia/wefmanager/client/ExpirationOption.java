/*
 * Combo box entry that pairs a label, shown through toString, with a day count read by the dialog.
 */
package com.velronia.wefmanager.client;

class ExpirationOption {
	final PublicLinkDialog owner;
	int days;
	private String label;
	public String toString(){
		return this.label;
	}
	
	ExpirationOption ( PublicLinkDialog d, String label, int days ){
		this.owner = d;
		this.label = label;
		this.days = days;
	}
}
