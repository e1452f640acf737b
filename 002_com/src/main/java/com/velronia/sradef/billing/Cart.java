/*
 * Keeps an ordered list of LineItem entries and derives money totals from it. getTotal and
 * computeTax both walk the list through computeSubtotal, and the format methods pass those doubles
 * to FileUtil2.formatNumber. The record field holds an Invoice that only its getter and setter
 * touch.
 */
package com.velronia.sradef.billing;

import com.velronia.commons.util.FileUtil2;

import java.util.ArrayList;
import java.util.List;

public class Cart {
	
	protected Invoice record;
	/**
	 * Insertion order is kept, so indexes given to removeLine count from the first line added.
	 */
	protected List<LineItem> lines = new ArrayList<LineItem>();
	
	public void clearLines() {
		lines.clear();
	}
	
	/**
	 * Tax comes from taxable lines only but is added to the total of all lines.
	 */
	public String formatTaxedTotal(double taxRate) {
		return FileUtil2.formatNumber(getTotal() + computeTax(taxRate));
	}

	public Invoice getRecord() {
		return record;
	}

	public void addLine(Item pricedItem, int quantity, String description, double adjustment) {
		LineItem line = new LineItem();
		line.setItem(pricedItem);
		line.setAdjustment(adjustment);
		line.setDescription(description);
		line.setQuantity(quantity);
		lines.add(line);
	}

	public String formatTax(double taxRate) {
		return FileUtil2.formatNumber(computeTax(taxRate));
	}

	/**
	 * Returns the number of lines left; an index outside the list makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public int removeLine(int index) {
		lines.remove(index);
		return lines.size();
	}

	/**
	 * taxRate is a percentage: rate 8 on a taxable subtotal of 50 gives 50 * 8 / 100 = 4; a zero
	 * rate skips the list walk.
	 */
	public double computeTax(double taxRate) {
		if (taxRate == 0)
			return 0;
		double subTotal = computeSubtotal(true);
		return subTotal * taxRate / 100;
	}

	public double computeSubtotal(boolean computeForTaxableOnly) {
		double subTotal = 0;
		int numEntries = lines.size();
		for (int i = 0; i < numEntries; i++) {
			if(!computeForTaxableOnly || lines.get(i).getItem().isTaxable()) {
				int quantity = lines.get(i).getQuantity();
				// A negative quantity counts as positive, so price 10, adjustment -2 and quantity
				// -3 add (10 - 2) * 3 = 24.
				if ( quantity < 0 ) {
					quantity = -quantity;
				}	
				subTotal += (lines.get(i).getItem().getPrice() + lines.get(i).getAdjustment()) * quantity;
			}
		}
		return subTotal;
	}

	public double getTotal() {
		return computeSubtotal(false);
	}

	public boolean containsItem(Item item) {
		int numEntries = lines.size();
		for (int i = 0; i < numEntries; i++) {
			Item item2 = lines.get(i).getItem();
			if(item2.equals(item))
				return true;
		}
		return false;
	}

	/**
	 * Walks from the end so that removing index i never shifts lines still to be visited; returns
	 * how many lines were removed.
	 */
	public int removeItem(Item item) {
		int count=0;
		int i = lines.size()-1;
		while(i >= 0) {
			Item item2 = lines.get(i).getItem();
			if(item2.equals(item)) {
				count++;
				lines.remove(i);
			}
			i--;
		}
		return count;
	}

	/**
	 * Returns the cart's own list, so changes made through it change the cart.
	 */
	public List<LineItem> getLines() {
		return lines;
	}

	public int getLineCount() {
		return lines.size();
	}

	public void setRecord(Invoice userInfo) {
		this.record = userInfo;
	}
	
	public void addLine(Item pricedItem, int quantity) {
		addLine(pricedItem, quantity, "", 0);
	}
}
