/*
 * Holds one order line and derives money values from it. The subtotal is unit price times
 * quantity, the discount is that subtotal times discountPercent / 100, and the total is the
 * subtotal minus the discount. The format methods pass these floats to FileUtil2.formatNumber.
 */
package com.velronia.x.order;

import com.velronia.commons.util.FileUtil2;


public  class LineItem {
	protected String name;
	protected float unitPrice;
	protected int quantity;
	protected float discountPercent;
	protected String code;
	protected int index;
	
	public int getIndex(){
		return index;
	}
	
	public String getCode(){
		return code;
	}
	public void setCode(String code){
		this.code = code;
	}
	public void setIndex(int idx){
		index = idx;
	}
	
	public float getSubtotal(){
		return unitPrice * quantity;
	}
	/**
	 * A zero percent skips the arithmetic; with price 20, quantity 3 and 10 percent, the subtotal
	 * is 60 and the discount is 6.
	 */
	public float computeDiscount(){
		if (discountPercent == 0)
			return 0;
		
		return	getSubtotal() * (discountPercent / 100);
	}
	
	/**
	 * With discountPercent 0 the result equals getSubtotal, so both branches agree; the example
	 * above gives 60 - 6 = 54.
	 */
	public float getTotal(){
		if (discountPercent == 0)
			return unitPrice * quantity;
		return getSubtotal() - computeDiscount();
	}
	
	public float getUnitPrice(){
		return unitPrice;
	}
	
	public int getQuantity(){
		return quantity;
	}
	
	public float getDiscountPercent(){
		return discountPercent;
	}
	
	public String getName(){
		return name;
	}
	
	public String formatSubtotal(){
		return FileUtil2.formatNumber(getSubtotal());
	}
	public String formatDiscount(){
		return FileUtil2.formatNumber(computeDiscount());
	}
	public String formatTotal(){
		return FileUtil2.formatNumber(getTotal());
	}
	
	public void setName(String value){
		name = value;
	}
	public void setUnitPrice(float value){
		unitPrice = value;
	}
	public void setQuantity(int value){
		quantity = value;
	}
	public void setDiscountPercent(float value){
		discountPercent = value;
	}
}
