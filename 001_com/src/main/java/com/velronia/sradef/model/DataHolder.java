/*
 * Plain mutable record of owner, address, region and language strings plus an active flag. Every
 * field starts as null or false and changes only through its own setter, which takes the value
 * without any check.
 */
package com.velronia.sradef.model;

public class DataHolder {
	
	private String owner;
	private String address;
	private boolean active;
	private String region;
	private String language;
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return region;
	}

	public String getAddress() {
		return address;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getOwner() {
		return owner;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isActive() {
		return active;
	}

	public void setRegion(String region) {
		this.region = region;
	}

}
