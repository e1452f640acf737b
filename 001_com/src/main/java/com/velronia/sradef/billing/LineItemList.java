package com.velronia.sradef.billing;


import com.velronia.commons.util.FileUtil2;
import java.util.ArrayList;
import java.util.List;

public class LineItemList {
	protected List<LineItem> items = new ArrayList<LineItem>();

	protected InvoiceInfo info;

	public int size() {
		return items.size();
	}

	public List<LineItem> getItems() {
		return items;
	}

	/**
	 * Returns the invoice header info.
	 */
	public InvoiceInfo getInfo() {
		return info;
	}

	/**
	 * Returns the subtotal of all items.
	 */
	public double getTotal() {
		return getSubtotal(false);
	}

	/**
	 * Returns the subtotal of the items, optionally only of those whose rate
	 * is taxable.
	 */
	public double getSubtotal(boolean taxableOnly) {
		double st = 0d;
		for (int i = 0; i < items.size(); i++) {
			if (taxableOnly && !((LineItem) items.get(i)).getTaxRate().isTaxable()) {
				continue;
			}
			int qty = items.get(i).getQuantity();
			if (qty < 0) {
				qty = qty * -1; // Change -n to n.
			}

			st += qty * (items.get(i).getTaxRate().getRate() + items.get(i).getSurcharge());
		}
		return st;
	}

	/**
	 * Adds an item with the given rate, quantity, memo and surcharge.
	 */
	public void addItem(final TaxRate taxRate, final int quantity, final String memo, final double surcharge) {
		LineItem item = new LineItem();
		item.setTaxRate(taxRate);
		item.setSurcharge(surcharge);
		item.setDescription(memo);
		item.setQuantity(quantity);
		items.add(item);
	}

	/**
	 * Adds an item without memo nor surcharge.
	 */
	public void addItem(TaxRate taxRate, int quantity) {
		addItem(taxRate, quantity, "", 0);
	}

	public int removeAt(int index) {
		items.remove(index);
		return items.size();
	}

	public int removeRate(TaxRate tr) {
		int counter = 0;
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getTaxRate().equals(tr)) {
				counter++;
				items.remove(i);
			}
		}
		return counter;
	}

	public boolean containsRate(TaxRate tr) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTaxRate().equals(tr)) {
				return true;
			}
		}
		return false;
	}

	public String formatTax(double rate) {
		return FileUtil2.format(taxOf(rate));
	}

	public double taxOf(double rate) {
		return rate == 0d ? 0d : getSubtotal(true) * rate / 100d;
	}

	public String formatTotal(double rate) {
		return FileUtil2.format(getTotal() + taxOf(rate));
	}

	/**
	 * Sets the invoice header info.
	 */
	public void setInfo(InvoiceInfo info) {
		this.info = info;
	}

	public void clear() {
		this.items.clear();
	}
}
