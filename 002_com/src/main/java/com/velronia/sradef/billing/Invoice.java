/*
 * Holds one party's account, name, address, contact and bookkeeping data as plain fields whose
 * getters and setters neither check nor change values. Two methods build text from a subset of
 * fields. toDisplayString interleaves lastName, country, middleName, website and title with pieces
 * returned by StringDecoder.decode. toFullString does the same for username, salutation, email,
 * fax, zone and state, and puts an empty string in place of any null field. No method here relates
 * the LEVEL constants to rank.
 */
package com.velronia.sradef.billing;

import unnamed.StringDecoder;

public class Invoice {

	/**
	 * Connection and account fields, set and read only through their accessors.
	 */
	protected String host;
	protected String username;
	protected String token;
	
	/**
	 * Name fields; toDisplayString uses lastName, middleName and title, and toFullString uses
	 * salutation.
	 */
	protected String title;
	protected String salutation;
	protected String firstName;
	protected String lastName;
	protected String middleName;
	
	/**
	 * Address fields; country appears in toDisplayString, zone and state appear in toFullString,
	 * and the rest are reached only through accessors.
	 */
	protected String street;
	protected String country;
	protected String city;
	protected String state;
	protected String postalCode;
	protected String region;
	protected String zone;

	protected String phone;
	protected String fax;
	protected String email;

	protected String website;
	protected String notes;
	
	/**
	 * Plain int that stays 0 until setRank is called.
	 */
	protected int rank;
	protected String summary;
	protected String owner;
	protected String createdBy;

	/**
	 * Four consecutive int constants, 1 to 4; no code in this class reads them.
	 */
	public final static int LEVEL_1 = 1;
	public final static int LEVEL_2 = 2;
	public final static int LEVEL_3 = 3;
	public final static int LEVEL_4 = 4;

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCountry() {
		return country;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getStreet() {
		return street;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getNotes() {
		return notes;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getEmail() {
		return email;
	}

	public String getCity() {
		return city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getTitle() {
		return title;
	}

	public String getLastName() {
		return lastName;
	}

	public String getHost() {
		return host;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * Unlike toFullString, this method does not replace null fields, so StringBuffer.append writes
	 * the text null for any unset field.
	 */
	public String toDisplayString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""))
				.append(lastName).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""))
				.append(country).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(middleName)
				.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(website)
				.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(title)
				.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}

	public void setHost(String organizationName) {
		this.host = organizationName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getZone() {
		return zone;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getUsername() {
		return username;
	}

	public String getOwner() {
		return this.owner;
	}

	public String getToken() {
		return token;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Each null field becomes an empty string, so every piece after it is still appended even when
	 * the field was never set.
	 */
	public String toFullString() {
		StringBuffer buffer = new StringBuffer();
		buffer
				.append(this.username == null ? "" : this.username).append(StringDecoder.decode(""));
		buffer.append(this.salutation == null ? "" : this.salutation).append(StringDecoder.decode(""));
		buffer
				.append(this.email == null ? "" : this.email).append("");
		buffer.append(this.fax == null ? "" : this.fax)
				.append(StringDecoder.decode(""));
		buffer
				.append(this.zone == null ? "" : this.zone).append(StringDecoder.decode(""));
		buffer
				.append(this.state == null ? "" : this.state).append(StringDecoder.decode(""));
		return buffer.toString();
	}

	public String getPhone() {
		return this.phone;
	}

	public String getState() {
		return this.state;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return this.website;
	}

	public String getSalutation() {
		return this.salutation;
	}

	public String getRegion() {
		return this.region;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFax() {
		return this.fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getSummary() {
		return this.summary;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Returns 0 if setRank was never called.
	 */
	public int getRank() {
		return this.rank;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreatedBy() {
		return this.createdBy;
	}

}
