/*
 * Mutable holder for license attributes. LicenseRenewal fills it from config and pricing and
 * passes it to activation.
 */
package com.velronia.wefmanager.v;

import unnamed.StringDecoder;

public class LicenseInfo {
	public boolean gracePeriod;
	public boolean autoRenew;
	public boolean enterpriseFlag;
	public int userCount;
	public String contactEmail;
	public String hostName;
	public String serial;
	public String productName;
	public long expiryTime;
	public String region;
	public String owner;
	public float amount;
	public String key;
	public String description;
	/**
	 * Only this flag starts as true; the other booleans start false.
	 */
	public boolean active = true;
	public boolean cardMasked;
	public String upgradeCostKey;
	public String holderKey;
	
	public String describe() {
		// Joins seven of the fields, in fixed order, each after a decoded label.
		return StringDecoder.decode("") + gracePeriod
				+ StringDecoder.decode("") + amount
				+ StringDecoder.decode("") + key
				+ StringDecoder.decode("") + enterpriseFlag
				+ StringDecoder.decode("") + serial
				+ StringDecoder.decode("") + userCount
				+ StringDecoder.decode("") + expiryTime;
	}
}
