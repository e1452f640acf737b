package com.velronia.promo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cart {
	private String name;
	private boolean enabled;
	private boolean closed; 
	private String description;
	
	private List<CartItem> items = new ArrayList<CartItem> (); 

	public String getDescription() {
		return description;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	List<CartItem> getItems () {
		if (items != null) {
			Collections.sort (items);	// We do sorting only when someone asks for the list. Rest of the time store them in the order they were added.
		}
		
		return items;
	}
	
	void addItem (CartItem item) {
		items.add (item);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
