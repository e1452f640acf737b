package com.velronia.sradef.billing;

/**
 * A rate applied to line items.
 */
public interface TaxRate {

	/**
	 * Returns the rate.
	 */
	public double getRate();
	
	/**
	 * Returns the tax rate code. 
	 */
	public String getCode();

	/**
	 * Human readable name of the tax rate.
	 */
	public String getName();

	/**
	 * Indicates if this rate is included in the taxable subtotal.
	 */
	public boolean isTaxable();
	
	public int getDays();

}
