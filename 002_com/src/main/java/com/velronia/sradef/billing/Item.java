/*
 * Priced product contract; Cart reads getPrice and isTaxable from it.
 */
package com.velronia.sradef.billing;

public interface Item {

	public String getName();
	public String getSku();
	public double getPrice();
	public int getQuantity();
	public boolean isTaxable();
	
}
