/*
 * Holds one license's values in public fields; LicenseManager fills some of them from settings,
 * and describe() joins the main ones into one line.
 */
package com.velronia.wefmanager.license;

import unnamed.StringDecoder;

public class LicenseInfo {

	public String contactEmail;
	public String licenseModel;
	public int userCount;
	public long expiryTime;
	public boolean subscribed;
	public String couponCode;
	public boolean autoRenew;
	public boolean legacyFlag;
	public String companyName;
	public String productName;
	public float cost;
	public String licenseKey;
	public String referenceNote;
	public String supportCode;
	
	/**
	 * Defaults to true; nothing here clears it.
	 */
	public boolean enabled = true; 

	/**
	 * Returns the main license values as a single line of text
	 * @return
	 */
	public String describe() {
		// Each value is preceded by a decoded string; a null couponCode or licenseModel is
		// appended as the text null.
		StringBuilder result = new StringBuilder(StringDecoder.decode(""));
		result.append(this.autoRenew);
		result.append(StringDecoder.decode(""));
		result.append(this.cost);
		result.append(StringDecoder.decode(""));
		result.append(this.couponCode);
		result.append(StringDecoder.decode(""));
		result.append(this.subscribed);
		result.append(StringDecoder.decode(""));
		result.append(this.licenseModel);
		result.append(StringDecoder.decode(""));
		result.append(this.userCount);
		result.append(StringDecoder.decode(""));
		// Appended as raw epoch milliseconds, unformatted.
		result.append(this.expiryTime);
		return result.toString();
	}
}
