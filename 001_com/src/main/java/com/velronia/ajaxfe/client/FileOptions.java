/*
 * Serializable options record with an integer level (one of the LEVEL_* constants), text built up
 * line by line, and StatusCodes items looked up by message.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileOptions implements Serializable  {
	
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_PARTIAL = 1;
	public static final int LEVEL_HALF = 2;
	public static final int LEVEL_FULL = 3;
	
	private int level = 0;  // See definitions in this class
	private String text = "";
	private StatusCodes[] items ;
	
	public FileOptions() {}
	
	public void setText(String text) {this.text = text;}
	public StatusCodes[] getItems() {return items;}
	public void setItems(StatusCodes[] items) {this.items = items;}
	
	/**
	 * Joins txt with a CRLF, so text "a" then appendText("b") gives "a\r\nb"; a null text is
	 * replaced by txt.
	 */
	public void appendText(String txt) {
		if (text == null)
			text = txt;
		else
			text = text + "\r\n" + txt;
	}
	
	public void setLevel(int lvl) {
		level = lvl;
	}
	// Return one of the constants  LEVEL_*
	public int getLevel () {
		return level;
	}

	public String getText() {
		return text;
	}
	
	/**
	 * Linear scan for the first item whose message equals i, or null when none matches; items must
	 * already be set.
	 */
	public StatusCodes findItem(String i) {
		for (int j=0; j<items.length; j++) {
			if (items[j].getMessage().equals(i)) return items[j]; 
		}
		return null;
	}
	
}
