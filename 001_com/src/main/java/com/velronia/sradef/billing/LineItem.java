/*
 * Holds one invoice line: a description, a TaxRate whose rate serves as the unit base, an int
 * quantity and a per-unit surcharge. Both text getters recompute their price on each call and need
 * taxRate to be set, or they throw NullPointerException.
 */
package com.velronia.sradef.billing;

import com.velronia.util.FileUtils;

public class LineItem {
	private String description;
	private TaxRate taxRate;
	private int quantity;
	private double surcharge;
	
	public int getQuantity() {
		return quantity;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getDescription() {
		return description;
	}

	public TaxRate getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(TaxRate taxRate) {
		this.taxRate = taxRate;
	}

	public String getPriceText() {
		return FileUtils.format(taxRate.getRate() + this.surcharge);
	}

	public void setSurcharge(double surcharge) {
		this.surcharge = surcharge;
	}

	public String getTotalText() {
		// Uses the absolute quantity, so -3 counts as 3. For example, rate 10, surcharge 2.5 and
		// quantity -3 give (10 + 2.5) * 3 = 37.5 before formatting.
		return FileUtils.format((taxRate.getRate() + this.surcharge) * (this.quantity < 0 ? quantity * -1 : quantity));
	}

	public double getSurcharge() {
		return surcharge;
	}
}
