/*
 * Supplies decoded status texts through a lazily created singleton. getDefaultText is the false
 * text plus decoded text, and toDisplayText appends decoded text to the text for any status.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class StatusText {

	private static StatusText instance = null; 
	
	public static StatusText getInstance() {
		if(instance == null) {
			instance = new StatusText();
		}
		return(instance);
	}
	
	private StatusText() {
		// Singleton
	}
	public String getDefaultText() {
		return(textFor(false) + StringDecoder.decode(""));
	}
	public String textFor(boolean status) {
		if(status) {
			return(StringDecoder.decode(""));
		} else {
			return(StringDecoder.decode(""));
		}
	}

	public String toDisplayText(boolean status) {
		return(textFor(status) + StringDecoder.decode(""));
	}
}
