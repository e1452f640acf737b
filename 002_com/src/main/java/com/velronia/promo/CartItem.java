package com.velronia.promo;

public class CartItem implements Comparable<CartItem> {
	/**
	 * A label for the product
	 */
	private String label;	
	
	/**
	 * A short summary about the product
	 */
	private String comment;
	
	/**
	 * How much does this item cost
	 */
	private float price; 
	
	private int priority;
	
	private int count;


	public int getCount() {
		return count;
	}


	public void setPrice(float d) {
		this.price = d;
	}


	public void setPriority (int n) {
		this. priority = n;
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public String getComment() {
		return comment;
	}


	public void setCount(int n) {
		this.count = n;
	}

	public String getLabel () {
		return label;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}


	public int getPriority() {
		return priority;
	}


	/**
	 * Used while sorting. One, which has higher priority, sorts first
	 */
	@Override
	public int compareTo(CartItem o) {
		if (priority < o.priority)
			return 1;
		else if (priority > o.priority)
			return -1;
		return 0;
	}


	public float getPrice() {
		return price;
	}

}
