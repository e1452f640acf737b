/*
 * A serializable bean for a named, indexed group of ChoiceItem cells with an expanded flag.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ItemGroup implements Serializable {

	private String name;
	private ChoiceItem[] cells;
	private int index; 
	private boolean expanded;
	
	public ItemGroup() {
	}	
	public void setExpanded(boolean b) { expanded = b; }	
	public void setIndex(int i) { index = i;	}
	public ChoiceItem[] getCells() {return cells;}	
	public boolean isExpanded() { return expanded; }
	public String getName() { return name; }
	public int getIndex() { return index; }	
	public void setName(String value) { name = value; }
	/**
	 * The array is kept by reference, so later changes the caller makes to it show through
	 * getCells.
	 */
	public void setCells( ChoiceItem[] values) { cells = values; }
}
