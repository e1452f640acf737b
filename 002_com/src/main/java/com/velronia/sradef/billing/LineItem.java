/*
 * One cart line: an Item plus a quantity, a per-unit price adjustment and a description, with
 * totals formatted through FileUtil2.formatNumber.
 */
package com.velronia.sradef.billing;

import com.velronia.commons.util.FileUtil2;

public class LineItem {

	private double adjustment;
	private String description; 
	private Item item;
	private int quantity;

	/**
	 * Unit price is the item's price plus the adjustment, for example 10 + -2 = 8.
	 */
	public String getUnitTotal() {
		return FileUtil2.formatNumber((item.getPrice() + adjustment));
	}

	public String getExtendedTotal() {
		// Uses the absolute quantity, as Cart.computeSubtotal does, so quantity -3 at a unit price
		// of 8 gives 24.
		return FileUtil2.formatNumber((item.getPrice() + adjustment) * (quantity < 0 ? quantity * -1 : quantity));
	}

	public double getAdjustment() {
		return adjustment;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setAdjustment(double adjustment) {
		this.adjustment = adjustment;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
