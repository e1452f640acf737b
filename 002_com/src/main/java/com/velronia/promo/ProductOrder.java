package com.velronia.promo;

public class ProductOrder {
	public static final int PLAN_BASIC = 1;
	public static final int PLAN_PRO = 2;
	public static final int PLAN_ENTERPRISE = 3;
	
	/**
	 * Notes applying to this order
	 */
	String note;

	/**
	 * Serial number of an existing product, empty if none
	 */
	String serial;
	
	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/** 
	 * Company name, empty if none
	 */
	String company;
	String product;
	float price;
	float amount;

	/**
	 * Parent ID for this order
	 */
	int parentId;
	
	/**
	 * Start time and end time of the order
	 */
	long startTime;
	long endTime;

	int quantity = 1;
	
	/**
	 * Create a new order object. Null strings are stored as empty strings
	 * @param company Company Name
	 * @param serial Existing License Key
	 * @param parentId Preset ParentID if any
	 * @param price Price the customer is willing to pay
	 * @param note Any special notes applying to this order
	 * @param startTime Start time of the order
	 * @param endTime End time of the order
	 */
	public ProductOrder(String company, String serial, int parentId, float price, String note, long startTime, long endTime) {
		this.company = company == null ? "" : company;
		this.serial = serial == null ? "" : serial;
		this.price = price;
		this.note = note == null ? "" : note;
		this.parentId = parentId;
		this.startTime = startTime;
		this.endTime = endTime;
	}


}
