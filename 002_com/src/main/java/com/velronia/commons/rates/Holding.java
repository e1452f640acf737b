package com.velronia.commons.rates;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;

/**
 * 
 * This class captures information about what the clients have of different
 * things - stocks or equipments. The holdings feed provides information about
 * current values of those entities (price, quantity and whether a portion of
 * the amount goes to somebody else)
 * 
 */
public class Holding {
	protected float price;

	protected int precision;

	protected float percent;

	protected int quantity;

	protected String name;

	protected String currency;

	/**
	 * This method returns the portion of the total amount that goes to other
	 * parties in the form of currency
	 * 
	 * @return Amount that goes to other parties
	 */
	public float getPercentAmount() {
		if (percent == 0F) {
			return 0;
		}

		return (getTotalValue() * (percent / 100));
	}

	/**
	 * This method returns portion of the total amount going to other parties
	 * in the form of currency, formatted as a decimal
	 * 
	 * @return Amount going to other parties, formatted as decimal
	 */
	public String formatPercentAmount() {
		return FileUtils.formatDecimal(getPercentAmount());
	}

	/**
	 * Portion of the total amount that goes to other parties. 
	 * The value is expected to be specified as 
	 * 11 for 11%
	 * 
	 * @param percent Portion that goes to other parties
	 */
	public void setPercent(float percent) {
		this.percent = percent;
	}

	/**
	 * Name of the quantity held
	 * 
	 * @param name Name of quantity held 
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Price of each held
	 * 
	 * @param price Price of each held
	 */
	public void setPrice(float price) {
		this.price = price;
	}

	/**
	 * Returns value of each held
	 * 
	 * @return Value of each held
	 */
	public float getPrice() {
		return price;
	}

	/**
	 * Currency of the value
	 * 
	 * @param currency Currency for the value
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Portion that goes to other party
	 * 
	 * @return Portion that goes to other parties
	 */
	public float getPercent() {
		return percent;
	}

	/**
	 * Quantity being held
	 * 
	 * @return Quantity being held
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * Quantity held
	 * 
	 * @param quantity Quantity held
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * This method returns the net value of the given holding, which is the
	 * total value minus amount that goes to other parties, formatted as decimal
	 * 
	 * @return Net value of the holding, formatted as decimal
	 */
	public String formatNetValue() {
		return FileUtils.formatDecimal(getNetValue());
	}

	/**
	 * Name of the holding
	 * 
	 * @return Name of the holding 
	 */
	public String getName() {
		return name;
	}

	/**
	 * This method returns currency of the value
	 * 
	 * @return Currency of the value
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Returns net value of the holding, which is the total value - 
	 * amount going to other parties in actual currency.
	 * 
	 * @return Net value of holding
	 */
	public float getNetValue() {
		if (percent == 0F) {
			return (price * quantity);
		}
		return (getTotalValue() - getPercentAmount());
	}

	/**
	 * Returns the precision - number of digits after the 
	 * decimal place
	 * 
	 * @return Precision - number of digits after the decimal place
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * Sets the precision - number of digits after the 
	 * decimal place
	 * 
	 * @param precision Precision
	 */
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * Returns the total value of the holdings, formatted as decimals
	 * 
	 * @return Value of the holding, formatted as decimal
	 */
	public String formatTotalValue() {
		return FileUtils.formatDecimal(getTotalValue());
	}

	/**
	 * Returns the total value of the holdings
	 * 
	 * @return Value of the holding
	 */
	public float getTotalValue() {
		return (price * quantity);
	}
}
